package org.zaldalor.unet;

import java.lang.reflect.Field;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;

import org.zaldalor.fjage.Agent;
import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.MessageBehavior;
import org.zaldalor.fjage.OneShotBehavior;
import org.zaldalor.fjage.Performative;
import org.zaldalor.fjage.param.Parameter;
import org.zaldalor.fjage.param.ParameterMessageBehavior;

/**
 * Base class for agents in UnetStack modem.
 * 
 */
public class UnetAgent extends Agent {

  //////// Agent state

  private Set<Capability> capabilities = new HashSet<Capability>();
  /**
   * Names from successful register calls only; enum services are kept as "class.CONSTANT" so a
   * string and an enum registration match the same entry.
   */
  private Set<String> services = new HashSet<String>();
  /**
   * Services watched by subscribeForService; AgentStartNtf messages are checked against these to
   * subscribe to agents that start later.
   */
  private Set<String> subscriptions = new HashSet<String>();
  /**
   * Request timeout in milliseconds for the remote get and set helpers; raised to 10000 while
   * startup runs.
   */
  protected long timeout = 1000;

  //////// Agent life cycle

  @Override
  protected void init() {
    String ver = getBuildInfo();
    if (ver == null)
      log.info("Loading agent "+getName()+" ["+this.getClass().getName()+"] on "+getContainer().getName());
    else
      log.info("Loading agent "+getName()+" v"+ver+" ["+this.getClass().getName()+"] on "+getContainer().getName());
    // setup runs inside init, before the startup behavior and before AgentStartNtf is sent, so
    // other agents may not exist yet.
    setup();

    // add a startup behavior
    add(new OneShotBehavior() {
      @Override
      public void action() {
        // The longer timeout covers only startup, when other agents may still be slow to answer;
        // the previous value is restored afterwards.
        long t = timeout;
        timeout = 10000;
        startup();
        timeout = t;
      }
    });

    // add a behavior to process PARAM protocol messages
    add(new ParameterMessageBehavior() {

      // Changes are gathered here while a request is processed and sent as one notice per index
      // once the response is ready.
      private ParamChangeNtf ntf = null;

      @Override
      protected List<? extends Parameter> getParameterList() {
        return UnetAgent.this.getParameterList();
      }

      @Override
      protected List<? extends Parameter> getParameterList(int ndx) {
        return UnetAgent.this.getParameterList(ndx);
      }

      @Override
      protected boolean isReadOnly(Parameter p, int ndx) {
        // A null from the agent's own isReadOnly means "no opinion", so the base behavior decides.
        Boolean b = UnetAgent.this.isReadOnly(p, ndx);
        if (b != null)
          return b;
        return super.isReadOnly(p, ndx);
      }

      @Override
      protected Object getParam(Parameter p, int ndx) {
        return UnetAgent.this.getParam(p, ndx);
      }

      @Override
      protected Object setParam(Parameter p, int ndx, Object v) {
        return UnetAgent.this.setParam(p, ndx, v);
      }

      @Override
      protected void onParamChange(Parameter p, int ndx, Object v) {
        if (ntf == null) {
          ntf = new ParamChangeNtf(UnetAgent.this.topic(Topics.PARAMCHANGE));
          ntf.setIndex(ndx);
        } else if (ntf.getIndex() != ndx) {
          UnetAgent.this.send(ntf);
          ntf = new ParamChangeNtf(UnetAgent.this.topic(Topics.PARAMCHANGE));
          ntf.setIndex(ndx);
        }
        ntf.set(p, v);
      }

      @Override
      protected org.zaldalor.fjage.param.ParameterRsp processParameterReq(org.zaldalor.fjage.param.ParameterReq msg,
        org.zaldalor.fjage.param.ParameterRsp rsp) {
        // A response is created when none is given so the base processing always has one to fill
        // in.
        if (rsp == null) rsp = new org.zaldalor.fjage.param.ParameterRsp(msg);
        rsp = super.processParameterReq(msg, rsp);
        // The pending change notice goes out only after the whole request is handled, then is
        // reset for the next request.
        if (ntf != null) {
          UnetAgent.this.send(ntf);
          ntf = null;
        }
        return rsp;
      }
    });

    // add a generic behavior to process messages
    add(new MessageBehavior() {
      @Override
      public void onReceive(Message msg) {
        // Each message is handled in its own one-shot behavior instead of inside onReceive.
        agent.add(new OneShotBehavior() {
          @Override
          public void action() {
            if (msg.getPerformative() == Performative.REQUEST) {
              Message rsp = processRequest(msg);
              // Only responses built by processRequest are traced; a null means the request was
              // not handled, so NOT_UNDERSTOOD is sent.
              if (rsp != null) {
                trace(msg, rsp);
              } else
                rsp = new Message(msg, Performative.NOT_UNDERSTOOD);
              agent.send(rsp);
            } else if (msg.getPerformative() == Performative.QUERY_IF) {
              Message rsp = processQuery(msg);
              if (rsp == null) {
                // Capability queries go to processQuery first, so a subclass can answer them
                // before the built-in capability list.
                if (msg instanceof CapabilityReq)
                  rsp = processCapabilityReq((CapabilityReq)msg);
                if (rsp == null)
                  rsp = new Message(msg, Performative.NOT_UNDERSTOOD);
              }
              agent.send(rsp);
            } else {
              // process agent subscription requests
              if (msg instanceof AgentStartNtf) {
                AgentStartNtf asn = (AgentStartNtf)msg;
                // Notices from this same agent are skipped so it never subscribes to its own
                // topic.
                if (!asn.getAgentID().equals(getAgentID())) {
                  for (String svc: subscriptions) {
                    if (asn.provides(svc))
                      UnetAgent.this.subscribe(UnetAgent.this.topic(asn.getAgentID()));
                  }
                }
              }
              // process other messages
              processMessage(msg);
            }
          }
        });
      }
    });

    // notify other agents that this agent has started
    send(new AgentStartNtf(this));

    // subscribe to agent lifecycle events
    subscribe(topic(Topics.LIFECYCLE));
  }

  //////// Service handling

  @Override
  public boolean register(String service) {
    // The local set is updated only when the base registration reports success.
    boolean rv = super.register(service);
    if (rv) services.add(service);
    return rv;
  }

  @Override
  public boolean register(Enum<?> service) {
    boolean rv = super.register(service);
    // The key is built as "class.CONSTANT" so an enum service matches the string form used
    // elsewhere.
    if (rv) services.add(service.getClass().getName()+"."+service.toString());
    return rv;
  }

  @Override
  public boolean deregister(String service) {
    boolean rv = super.deregister(service);
    if (rv) services.remove(service);
    return rv;
  }

  @Override
  public boolean deregister(Enum<?> service) {
    boolean rv = super.deregister(service);
    if (rv) services.remove(service.getClass().getName()+"."+service.toString());
    return rv;
  }


  /**
   * Gets the list of services provided by this agent.
   *
   * @return agent's services.
   */
  public String[] getServices() {
    return services.toArray(new String[services.size()]);
  }

  //////// User overidables

  /**
   * Gets the title for this agent.
   * Subclasses to define this method.
   *
   * @return title of the agent.
   */
  public String getTitle() {
    // use title in UnetAgent if specified
    try {
      // Only a public field named "title" is found; any failure, including a non-string value,
      // falls back to the simple class name.
      Field f = this.getClass().getField("title");
      return (String)f.get(this);
    } catch (Exception e) {
    }
    // default is the class name
    return this.getClass().getSimpleName();
  }

  /**
   * Gets the version of this agent, from its build information.
   *
   * @return version of the agent, or {@code null} if not available.
   */
  public String getVersion() {
    return getBuildInfo();
  }

  /**
   * Performs agent specific setup.
   * Subclasses are suggested to define this method to initialize other behaviors, etc.
   * During this phase, only limited interaction with other agents is possible.
   */
  protected void setup() {
  }

  /**
   * Performs agent specific startup operations.
   * During this phase, all agents would have been created.
   */
  protected void startup() {
  }

  /**
   * Adds a capability to the agent.
   * Usually called during the agent's setup(), to advertise capabilities to other agents.
   * Capability queries are answered with CONFIRM/DISCONFIRM.
   *
   * @param cap capability to be added to the agent.
   */
  protected void addCapability(Capability cap) {
    capabilities.add(cap);
  }

  /**
   * Subscribes to the agent that implements a service, if available.
   *
   * @param service service of interest.
   */
  protected void subscribeForService(String service) {
    // Agents already offering the service are subscribed now; the name is kept so agents that
    // start later are picked up too.
    AgentID[] alist = agentsForService(service);
    if (alist != null) {
      for (AgentID aid: alist) {
        // The agent never subscribes to itself even if it provides the service.
        if (!getAgentID().equals(aid))
          subscribe(topic(aid));
      }
    }
    subscriptions.add(service);
  }

  /**
   * Subscribes to the agent that implements a service, if available.
   *
   * @param service service of interest.
   */
  protected void subscribeForService(Enum<?> service) {
    subscribeForService(service.getClass().getName()+"."+service.toString());
  }

  /**
   * Unsubscribes to the agent that implements a service, if available.
   *
   * @param service service of interest.
   */
  protected void unsubscribeForService(String service) {
    AgentID[] alist = agentsForService(service);
    if (alist != null) {
      for (AgentID aid: alist) {
        if (!getAgentID().equals(aid))
          unsubscribe(topic(aid));
      }
    }
    subscriptions.remove(service);
  }

  /**
   * Unsubscribes to the agent that implements a service, if available.
   *
   * @param service service of interest.
   */
  protected void unsubscribeForService(Enum<?> service) {
    unsubscribeForService(service.getClass().getName()+"."+service.toString());
  }
  /**
   * Send a ParameterReq to a remote agent to get a parameter value remotely.
   *
   * @param aid agent id of remote agent
   * @param param parameter to get
   * @return parameter value, null if not available or invalid parameter.
   */
  protected Object get(AgentID aid, Parameter param) {
    // send get request message and obtain the response
    if (aid != null && param != null) {
      org.zaldalor.fjage.param.ParameterReq req = new org.zaldalor.fjage.param.ParameterReq(aid).get(param);
      // Blocks for at most timeout milliseconds; a null response means no reply in that time.
      Message rsp = request(req, timeout);
      if (rsp == null)
        return null;
      // A refusal or any other non-parameter reply is logged and turned into null.
      if (!(rsp instanceof org.zaldalor.fjage.param.ParameterRsp)) {
        log.warning("Bad response for ParameterReq: "+rsp.toString());
        return null;
      }
      return ((org.zaldalor.fjage.param.ParameterRsp)rsp).get(param);
    }
    return null;
  }

  /**
   * Send a ParameterReq to a remote agent to get a parameter value remotely.
   *
   * @param aid agent id of remote agent
   * @param index parameter index
   * @param param parameter to get
   * @return parameter value, null if not available or invalid parameter.
   */
  protected Object get(AgentID aid, int index, Parameter param) {
    // send get request message and obtain the response
    if (aid != null && param != null) {
      org.zaldalor.fjage.param.ParameterReq req = new org.zaldalor.fjage.param.ParameterReq(aid).get(param);
      // The index is set after the request is built and before it is sent.
      req.setIndex(index);
      Message rsp = request(req, timeout);
      if (rsp == null)
        return null;
      if (!(rsp instanceof org.zaldalor.fjage.param.ParameterRsp)) {
        log.warning("Bad response for ParameterReq: "+rsp.toString());
        return null;
      }
      return ((org.zaldalor.fjage.param.ParameterRsp)rsp).get(param);
    }
    return null;
  }

  /**
   * Send a ParameterReq to a remote agent to set a parameter value remotely.
   *
   * @param aid agent id of remote agent
   * @param param parameter to set
   * @param value value to set
   * @return parameter value set, null if failed or invalid parameter.
   */
  protected Object set(AgentID aid, Parameter param, Object value) {
    // send set request message and obtain the response
    if (aid != null && param != null) {
      org.zaldalor.fjage.param.ParameterReq req = new org.zaldalor.fjage.param.ParameterReq(aid).set(param, value);
      Message rsp = request(req, timeout);
      if (rsp == null)
        return null;
      if (!(rsp instanceof org.zaldalor.fjage.param.ParameterRsp)) {
        log.warning("Bad response for ParameterReq: "+rsp.toString());
        return null;
      }
      // The value read back from the response is returned, which may differ from the value asked
      // for.
      return ((org.zaldalor.fjage.param.ParameterRsp)rsp).get(param);
    }
    return null;
  }

  /**
   * Send a ParameterReq to a remote agent to set a parameter value remotely.
   *
   * @param aid agent id of remote agent
   * @param index parameter index
   * @param param parameter to set
   * @param value value to set
   * @return parameter value set, null if failed or invalid parameter.
   */
  protected Object set(AgentID aid, int index, Parameter param, Object value) {
    // send set request message and obtain the response
    if (aid != null && param != null) {
      org.zaldalor.fjage.param.ParameterReq req = new org.zaldalor.fjage.param.ParameterReq(aid).set(param, value);
      req.setIndex(index);
      Message rsp = request(req, timeout);
      if (rsp == null)
        return null;
      if (!(rsp instanceof org.zaldalor.fjage.param.ParameterRsp)) {
        log.warning("Bad response for ParameterReq: "+rsp.toString());
        return null;
      }
      return ((org.zaldalor.fjage.param.ParameterRsp)rsp).get(param);
    }
    return null;
  }

  /**
   * Gets the level of logging for this agent.
   *
   * @return log level of this agent.
   */
  public Level getLogLevel() {
    Level lvl = log.getLevel();
    // With no level of its own, the logger reports its parent's level; it can still be null.
    if (lvl == null && log.getParent() != null)
      lvl = log.getParent().getLevel();
    return lvl;
  }

  /**
   * Sets the level of logging for this agent.
   *
   * @param lvl new log level of this agent.
   */
  public void setLogLevel(Level lvl) {
    log.setLevel(lvl);
  }

  /**
   * Performs agent specific processing of {@code REQUEST} messages.
   * If a message is completely handled, return the response.  If further processing
   * of the received request is required, you can return {@code null} to process
   * it later.
   *
   * @param msg message received by the agent.
   * @return response message to send back, or null if response is not available immediately.
   */
  protected Message processRequest(Message msg) {
    return null;
  }

  /**
   * Performs agent specific processing of {@code QUERY_IF} messages other than
   * {@link CapabilityReq}.  If a message is completely handled, return the response.
   * If further processing of the received query is required, you can return
   * {@code null} to process it later.
   *
   * @param msg message received by the agent.
   * @return response message to send back, or null if response is not available immediately.
   */
  protected Message processQuery(Message msg) {
    return null;
  }

  /**
   * Processes all messages other than {@code REQUEST} and {@code QUERY_IF} messages.
   *
   * @param msg message received by the agent.
   */
  protected void processMessage(Message msg) {
  }

  //////// Parameter interactions for ParameterMessageBehavior

  /**
   * A flat list of all parameters.
   */
  protected List<Parameter> getParameterList() {
    return null;
  }

  /**
   * A list of indexed parameters, based on the index of a parameter.
   * @param index index of parameter.  If index is negative, get the list of non-indexed parameters.
   */
  protected List<Parameter> getParameterList(int index) {
    // A negative index asks for the non-indexed parameters; positive indices have none unless a
    // subclass overrides this.
    if (index < 0)
      return getParameterList();
    return null;
  }

  /**
   * Gets the list of parameters from the specified enums.
   *
   * @param paramEnumClasses list of parameter enum classes.
   * @return list of parameters in  the parameter enum list.
   */
  protected List<Parameter> allOf(Class... paramEnumClasses) {
    // Each class must be an enum that implements Parameter; constants are added in enum order,
    // class by class.
    List<Parameter> p = new ArrayList<Parameter>();
    for (int i = 0; i < paramEnumClasses.length; ++i)
      p.addAll(EnumSet.allOf(paramEnumClasses[i]));
    return p;
  }

  /**
   * Gets the list of parameter classes for this agent.
   *
   * @return list of parameter classes, or null if no parameters are available.
   */
  public List<Class<Parameter>> getParameterClasses() {
    List<Parameter> plist = getParameterList();
    // An empty list and a missing list both give null, never an empty list.
    if (plist == null || plist.size() == 0)
      return null;
    List<Class<Parameter>> cset = new ArrayList<Class<Parameter>>();
    for (Parameter p: plist) {
      @SuppressWarnings("unchecked")
      Class<Parameter> c = (Class<Parameter>)p.getClass();
      // The order of first appearance is kept, with each class listed once.
      if (!cset.contains(c))
        cset.add(c);
    }
    return cset;
  }

  /**
   * Gets the list of parameter classes for this agent.
   *
   * @return list of parameter classes, or null if no parameters are available.
   */
  public List<Class<Parameter>> getParameterClasses(int index) {
    List<Parameter> plist = getParameterList(index);
    if (plist == null || plist.size() == 0)
      return null;
    List<Class<Parameter>> cset = new ArrayList<Class<Parameter>>();
    for (Parameter p: plist) {
      @SuppressWarnings("unchecked")
      Class<Parameter> c = (Class<Parameter>)p.getClass();
      if (!cset.contains(c))
        cset.add(c);
    }
    return cset;
  }

  /**
   * Determines if a parameter is read-only or read-write.
   * Override for customization.
   *
   * @param p parameter to check.
   * @param index index of parameter
   * @return true if parameter is read-only, false if read-write, null to query parent class instead.
   */
  protected Boolean isReadOnly(Parameter p, int index) {
    return null;
  }

  /**
   * Gets the value of the specified parameter.
   *
   * @param p parameter to get.
   * @param index index of parameter
   * @return the value of the parameter.  It is assumed to be immutable.
   */
  protected Object getParam(Parameter p, int index) {
    return null;
  }

  /**
   * Sets the value of the specified parameter.
   *
   * @param p parameter to set.
   * @param index index of parameter
   * @param v value of parameter to set.
   * @return value of the parameter after setting it, or null if none.
   */
  protected Object setParam(Parameter p, int index, Object v) {
    return null;
  }

  /**
   * Gets the parameter value as a long.
   *
   * @param v value of a parameter whose value may be any integral type or a string.
   * @return a long value for the parameter.
   */
  protected Long longValue(Object v) {
    // Null and unsupported types give null; floating values are truncated toward zero; a
    // non-numeric string throws NumberFormatException.
    if (v == null)
      return null;
    if (v instanceof Long)
      return (Long)v;
    if (v instanceof Integer)
      return 0L+(Integer)v;
    if (v instanceof Float)
      return ((Float)v).longValue();
    if (v instanceof Double)
      return ((Double)v).longValue();
    if (v instanceof String)
      return Long.valueOf((String)v);
    if (v instanceof Boolean)
      return ((Boolean)v) ? 1L : 0L;
    return null;
  }

  //////// miscellaneous useful methods

  /**
   * Finds out build time information by reading the manifest.
   *
   * @return build information, or {@code null} if not available.
   */
  protected String getBuildInfo() {
    try {
      Class<? extends UnetAgent> cls = this.getClass();
      String cname = cls.getSimpleName();
      // The manifest can be read only when the class is loaded from a jar; any other source fails
      // the cast and gives null.
      URL res = cls.getResource(cname+".class");
      JarURLConnection conn = (JarURLConnection)res.openConnection();
      Manifest mf = conn.getManifest();
      Attributes attrs = mf.getMainAttributes();
      // A missing attribute shows as the text "null" in the result rather than making the whole
      // value null.
      return attrs.getValue("Build-Version")+'/'+attrs.getValue("Build-Timestamp");
    } catch (Exception ex) {
      return null;
    }
  }

  @Override
  protected void shutdown() {
    unsubscribe(topic(Topics.LIFECYCLE));
    // A send failure during shutdown is ignored so shutdown still finishes.
    try {
      send(new AgentTerminationNtf(this));
    } catch (Exception e) {}
  }

  /**
   * Unlike shutdown, this sends an abnormal-termination notice and does not catch send failures.
   */
  protected void die(Throwable ex) {
    log.severe("Agent "+getName()+" died: "+ex.toString());
    unsubscribe(topic(Topics.LIFECYCLE));
    send(new AbnormalTerminationNtf(this));
  }

  /**
   * Notifies that a message has been received by this agent during event tracing.
   * This method should be called from within the message processing and filtering logic
   * for every every unhandled message received by the agent.
   *
   * This method has no effect if event tracing is not enabled.
   *
   * @param msg received message.
   * @return message as is.
   */
  protected Message trace(Message msg) {
    if (!EventTracer.enabled())
      return msg;
    // The name is formed as agent name, "::", then logger name.
    EventTracer.trace(getName()+"::"+log.getName(), null, msg, null);
    return msg;
  }

  /**
   * Notifies that a request message has been processed by this agent during
   * event tracing.
   * This method should be called from within the message processing and filtering
   * logic for every received request that is handled by the agent.
   *
   * This method has no effect if event tracing is not enabled.
   *
   * @param stimulus received request to service.
   * @param response response to the received request.
   * @return response as is.
   */
  protected Message trace(Message stimulus, Message response) {
    if (!EventTracer.enabled())
      return response;
    EventTracer.trace(getName()+"::"+log.getName(), stimulus, response, null);
    return response;
  }

  /**
   * Notifies that a message has been received and some processing takes place
   * by this agent during event tracing. This method should be called from
   * within the message processing and filtering logic for every received request
   * that is handled by the agent.
   *
   * This method has no effect if event tracing is not enabled.
   *
   * @param stimulus received request to service.
   * @param response response to the received request, may be null.
   * @param info annotation about the processing result.
   * @return response as is.
   */
  protected Message trace(Message stimulus, Message response, Object info) {
    if (!EventTracer.enabled())
      return response;
    EventTracer.trace(getName()+"::"+log.getName(), stimulus, response, info);
    return response;
  }

  //////// internal methods

  private Message processCapabilityReq(CapabilityReq msg) {
    Capability cap = msg.getCapability();
    // A query with no capability is answered with the full list; otherwise CONFIRM or DISCONFIRM.
    if (cap == null)
      return new CapabilityListRsp(msg, capabilities);
    return new Message(msg, capabilities.contains(cap) ? Performative.CONFIRM : Performative.DISCONFIRM);
  }
}
