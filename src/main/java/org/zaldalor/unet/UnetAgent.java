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
import org.zaldalor.fjage.param.ParameterReq;
import org.zaldalor.fjage.param.ParameterRsp;

/**
 * The {@code UnetAgent} class is the base class for UnetStack agents. It exposes various convenience
 * methods to interact with other agents via messages and notifications. It also provides a
 * framework for agents to publish their services, parameters, capabilities and status information.
 */
public class UnetAgent extends Agent {

  private Set<Capability> capabilities = new HashSet<>();
  private Set<String> services = new HashSet<>();
  private Set<String> subscriptions = new HashSet<>();
  /**
   * Every parameter change notice from this agent goes to this one topic.
   */
  protected AgentID paramChangeTopic = topic(Topics.PARAMCHANGE);

  /** Default timeout for various request-response methods. */
  protected long timeout = 2000L;

  /**
   * Agent initialization routine. This method is invoked when the agent is created. This calls {@code setup()}
   * which provides a convenient way for subclasses to setup the agent.
   */
  @Override
  protected void init() {
    // Null when the class is not loaded from a jar with a manifest. The log line then has no
    // version.
    String ver = getBuildInfo();
    if (ver == null)
      log.info("Loading agent "+getName()+" ["+getClass().getName()+"] on "+getContainer().getName());
    else
      log.info("Loading agent "+getName()+" v"+ver+" ["+getClass().getName()+"] on "+getContainer().getName());
    // Runs before any behavior is added, so no message is handled yet.
    setup();
    add(new OneShotBehavior() {
      @Override
      public void action() {
        // startup() runs with a 10000 ms timeout for its requests. The saved value is put back
        // afterwards, so any change startup() makes to timeout is lost.
        long t = timeout;
        timeout = 10000L;
        startup();
        timeout = t;
      }
    });
    // add a parameter request responder
    add(new ParameterMessageBehavior() {
      // Collects the changes made while one ParameterReq is handled, so that they go out together.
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
        // Null from the agent means it has no opinion, so the behavior's default decides.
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
        // Changes at one index share a notice. A change at another index sends the pending notice
        // and starts a new one. Example: setting a and b at index 0 and then c at index 1 sends
        // {a,b} at once and {c} after the request.
        if (ntf == null) {
          ntf = new ParamChangeNtf(paramChangeTopic);
          ntf.setIndex(ndx);
        } else if (ntf.getIndex() != ndx) {
          send(ntf);
          ntf = new ParamChangeNtf(paramChangeTopic);
          ntf.setIndex(ndx);
        }
        // A read-only value clears the notice's persistent flag.
        ntf.set(p, v, isReadOnly(p, ndx));
      }

      @Override
      protected ParameterRsp processParameterReq(ParameterReq msg, ParameterRsp rsp) {
        // Builds a response if none was passed, so the superclass always has one to fill.
        if (rsp == null)
          rsp = new ParameterRsp(msg);
        rsp = super.processParameterReq(msg, rsp);
        // The batch goes out only after the response is built. Nothing is sent if no parameter
        // changed.
        if (ntf != null) {
          send(ntf);
          ntf = null;
        }
      return rsp;
      }
    });
    // add a message responder
    add(new MessageBehavior() {
      @Override
      public void onReceive(Message msg) {
        agent.add(new OneShotBehavior() {
          public void action() {
            // Every REQUEST gets a reply: the handler's response, or NOT_UNDERSTOOD when the
            // handler returns null. Only handled requests are traced.
            if (msg.getPerformative() == Performative.REQUEST) {
              Message rsp = processRequest(msg);
              if (rsp != null)
                trace(msg, rsp);
              else {
                rsp = new Message(msg, Performative.NOT_UNDERSTOOD);
              }
              agent.send(rsp);
            } else if (msg.getPerformative() == Performative.QUERY_IF) {
              // The subclass's answer comes first. The built-in capability answer applies only
              // when processQuery returns null, so a subclass can override it.
              Message rsp = processQuery(msg);
              if (rsp == null) {
                if (msg instanceof CapabilityReq)
                  rsp = processCapabilityReq((CapabilityReq)msg);
                if (rsp == null)
                  rsp = new Message(msg, Performative.NOT_UNDERSTOOD);
              }
              agent.send(rsp);
            } else {
              // All other performatives reach processMessage. A start notice first updates the
              // subscriptions.
              if (msg instanceof AgentStartNtf) {
                // check if we have subscriptions for newly started agent, and setup if so
                AgentStartNtf asn = (AgentStartNtf)msg;
                // The agent's own start notice is skipped, matching subscribeForService, which
                // never subscribes to its own topic.
                if (!asn.getAgentID().equals(getAgentID())) {
                  // Makes one subscribe call for each tracked service that the new agent provides.
                  for (String svc: subscriptions)
                    if (asn.provides(svc))
                      subscribe(topic(asn.getAgentID()));
                }
              }
              processMessage(msg);
            }
          }
        });
      }
    });
    // The notice lists only the services registered by now, such as in setup(). Services
    // registered in startup() are not announced.
    send(new AgentStartNtf(this));            // send an agent started notification
    subscribe(topic(Topics.LIFECYCLE));       // subscribe to lifecycle notifications
  }

  /**
   * Service registration. Keeps track of registered services.
   * @see org.zaldalor.fjage.Agent#register(java.lang.String)
   */
  @Override
  public boolean register(String service) {
    // The local set changes only when the framework accepts the registration.
    boolean rv = super.register(service);
    if (rv)
      services.add(service);
    return rv;
  }

  /**
   * Service registration. Keeps track of registered services.
   * @see org.zaldalor.fjage.Agent#register(java.lang.Enum)
   */
  @Override
  public boolean register(Enum<?> service) {
    boolean rv = super.register(service);
    // Enum services are kept as the class name, a dot and the constant, which is the form that
    // provides() and subscribeForService(Enum) compare against.
    if (rv)
      services.add(service.getClass().getName() + "." + service);
    return rv;
  }

  /**
   * Service deregistration. Keeps track of deregistered services.
   * @see org.zaldalor.fjage.Agent#deregister(java.lang.String)
   */
  @Override
  public boolean deregister(String service) {
    boolean rv = super.deregister(service);
    if (rv)
      services.remove(service);
    return rv;
  }

  /**
   * Service deregistration. Keeps track of deregistered services.
   * @see org.zaldalor.fjage.Agent#deregister(java.lang.Enum)
   */
  @Override
  public boolean deregister(Enum<?> service) {
    boolean rv = super.deregister(service);
    if (rv)
      services.remove(service.getClass().getName() + "." + service);
    return rv;
  }

  /**
   * Gets currently registered service names for this agent.
   * @return array of registered service names.
   */
  public String[] getServices() {
    // Returns a copy, in no fixed order.
    return services.toArray(new String[0]);
  }

  /**
   * Get the title for this agent.
   * The agent class may return a value for "title" using a public field in the class.
   * Otherwise, the class's simple name is used as the title.
   * @return title of this agent.
   */
  public String getTitle() {
    try {
      // Only a public field named title is used, inherited ones included. A public title field
      // holding null gives null. A missing field or a non-String value falls back to the simple
      // name.
      Field f = getClass().getField("title");
      return (String)f.get(this);
    } catch (Exception e) {
      return getClass().getSimpleName();
    }
  }

  /**
   * Get build version.
   * This method extracts build version information from the agent implementation jar file.
   * If the build version is not available, this returns {@code null}.
   * @return build version of the agent.
   */
  public String getVersion() {
    return getBuildInfo();
  }

  /**
   * Agent setup function invoked during init.
   */
  protected void setup() {}

  /**
   * Agent startup function invoked during init, once message loop is ready.
   */
  protected void startup() {}

  /**
   * Adds a capability to this nodes capability list.
   * @param cap capability to be added
   */
  protected void addCapability(Capability cap) {
    capabilities.add(cap);
  }

  /**
   * Subscribes for notifications from all agents that provides a particular service.
   * The agents do not have to exist at the time the call is invoked. If an agent providing
   * the service starts at a later time, notifications from it will be received.
   * @param service name of service to subscribe to.
   */
  protected void subscribeForService(String service) {
    // Agents already running are subscribed to now. Agents that start later are caught through
    // their AgentStartNtf and the subscriptions set.
    AgentID[] alist = agentsForService(service);
    if (alist != null)
      for (AgentID aid: alist)
        if (!getAgentID().equals(aid))
          subscribe(topic(aid));
    // Recorded even when no agent provides the service yet.
    subscriptions.add(service);
  }

  /**
   * Subscribes for notifications from all agents that provides a particular service.
   * The agents do not have to exist at the time the call is invoked. If an agent providing
   * the service starts at a later time, notifications from it will be received.
   * @param service name of service to subscribe to.
   */
  protected void subscribeForService(Enum<?> service) {
    // Must build the same string as register(Enum), or the names will not match.
    subscribeForService(service.getClass().getName() + "." + service.toString());
  }

  /**
   * Unsubscribes from all notifications from agents that provides a particular service.
   * @param service name of service to unsubscribe from.
   */
  protected void unsubscribeForService(String service) {
    // Only agents that provide the service now are unsubscribed. An agent also reached through
    // another subscribed service loses its subscription too.
    AgentID[] alist = agentsForService(service);
    if (alist != null)
      for (AgentID aid: alist)
        if (!getAgentID().equals(aid))
          unsubscribe(topic(aid));
    subscriptions.remove(service);
  }

  /**
   * Unsubscribes from all notifications from agents that provides a particular service.
   * @param service name of service to unsubscribe from.
   */
  protected void unsubscribeForService(Enum<?> service) {
    unsubscribeForService(service.getClass().getName() + "." + service.toString());
  }

  /**
   * Gets the value of a parameter for a given component.
   * The method blocks for at most default timeout before returning.
   * @param aid agent ID of the component.
   * @param param parameter to retrieve.
   * @return value of parameter, or null if not available.
   */
  protected Object get(AgentID aid, Parameter param) {
    // Null arguments, a timeout and a wrong reply type all give null, so callers cannot tell them
    // apart.
    if (aid == null || param == null)
      return null;
    ParameterReq req = new ParameterReq(aid).get(param);
    // Blocks for up to timeout ms: 2000 by default, 10000 during startup().
    Message rsp = request(req, timeout);
    if (rsp == null)
      return null;
    if (!(rsp instanceof ParameterRsp)) {
      log.warning("Bad response for ParameterReq: "+rsp.toString());
      return null;
    }
    return ((ParameterRsp)rsp).get(param);
  }

  /**
   * Gets the value of an indexed parameter for a given component.
   * The method blocks for at most default timeout before returning.
   * @param aid agent ID of the component.
   * @param index index of the parameter object.
   * @param param parameter to retrieve.
   * @return value of parameter, or null if not available.
   */
  protected Object get(AgentID aid, int index, Parameter param) {
    if (aid == null || param == null)
      return null;
    ParameterReq req = new ParameterReq(aid).get(param);
    req.setIndex(index);
    Message rsp = request(req, timeout);
    if (rsp == null)
      return null;
    if (!(rsp instanceof ParameterRsp)) {
      log.warning("Bad response for ParameterReq: "+rsp.toString());
      return null;
    }
    return ((ParameterRsp)rsp).get(param);
  }

  /**
   * Sets the value of a parameter of a given component.
   * The method blocks for at most default timeout before returning.
   * @param aid agent ID of the component.
   * @param param parameter to retrieve.
   * @param value new value of the parameter.
   * @return new value of parameter, or null if not available.
   */
  protected Object set(AgentID aid, Parameter param, Object value) {
    if (aid == null || param == null)
      return null;
    // Returns the value the agent reports in its reply.
    ParameterReq req = new ParameterReq(aid).set(param, value);
    Message rsp = request(req, timeout);
    if (rsp == null)
      return null;
    if (!(rsp instanceof ParameterRsp)) {
      log.warning("Bad response for ParameterReq: "+rsp.toString());
      return null;
    }
    return ((ParameterRsp)rsp).get(param);
  }

  /**
   * Sets the value of an indexed parameter of a given component.
   * The method blocks for at most default timeout before returning.
   * @param aid agent ID of the component.
   * @param index index of the parameter object.
   * @param param parameter to retrieve.
   * @param value new value of the parameter.
   * @return new value of parameter, or null if not available.
   */
  protected Object set(AgentID aid, int index, Parameter param, Object value) {
    if (aid == null || param == null)
      return null;
    ParameterReq req = new ParameterReq(aid).set(param, value);
    req.setIndex(index);
    Message rsp = request(req, timeout);
    if (rsp == null)
      return null;
    if (!(rsp instanceof ParameterRsp)) {
      log.warning("Bad response for ParameterReq: "+rsp.toString());
      return null;
    }
    return ((ParameterRsp)rsp).get(param);
  }

  /**
   * Broadcasts a parameter value change notification.
   * @param param parameter that changed value.
   * @param value new value of the parameter.
   * @return true if successfully sent, false otherwise.
   */
  protected boolean notifyChange(Parameter param, Object value) {
    // An index of -1 marks a parameter that is not indexed.
    return notifyChange(param, value, -1);
  }

  /**
   * Broadcasts an indexed parameter value change notification.
   * @param param parameter that changed value.
   * @param value new value of the parameter.
   * @param index index of the parameter object that changed.
   * @return true if successfully sent, false otherwise.
   */
  protected boolean notifyChange(Parameter param, Object value, int index) {
    ParamChangeNtf ntf = new ParamChangeNtf(paramChangeTopic);
    ntf.setIndex(index);
    ntf.set(param, value);
    return send(ntf);
  }

  /**
   * Broadcasts parameter value change notification.
   * @param param list of parameters that changed value.
   * @param values list of new values of the parameters.
   * @return true if successfully sent, false otherwise.
   */
  protected boolean notifyChanges(List<Parameter> param, List<Object> values) {
    return notifyChanges(param, values, -1);
  }

  /**
   * Broadcasts an indexed parameter value change notification.
   * @param param list of parameters that changed value.
   * @param values list of new values of the parameter.
   * @param index index of the parameter object that changed.
   * @return true if successfully sent, false otherwise.
   */
  protected boolean notifyChanges(List<Parameter> param, List<Object> values, int index) {
    ParamChangeNtf ntf = new ParamChangeNtf(paramChangeTopic);
    ntf.setIndex(index);
    // The two lists are paired by position. A values list shorter than param makes get throw
    // IndexOutOfBoundsException.
    for (int i = 0; i < param.size(); i++)
      ntf.set(param.get(i), values.get(i));
    return send(ntf);
  }

  /**
   * Retrieves current logging level for this agent.
   * @return log level.
   */
  public Level getLogLevel() {
    // Looks only one level up to the parent logger. Returns null if neither logger sets a level.
    Level lvl = log.getLevel();
    if (lvl == null && log.getParent() != null)
      lvl = log.getParent().getLevel();
    return lvl;
  }

  /**
   * Changes the logging level for this agent. Available logging levels are:
   * OFF, SEVERE, WARNING, INFO, FINE, FINER, FINEST, ALL.
   * @param lvl new log level.
   */
  public void setLogLevel(Level lvl) {
    log.setLevel(lvl);
  }

  /**
   * Message processing routine, to override and provide specific behavior. The default
   * implementation drops all messages.
   * @param msg message to process.
   */
  protected void processMessage(Message msg) {
  }

  /**
   * Message processing routine, to override and provide specific behavior. This method is
   * called for messages with performative {@code Performative.REQUEST}.
   *
   * @param   msg   message to process.
   * @return  response for the request message, or {@code null} to reject the message.
   */
  protected Message processRequest(Message msg) { return null; }

  /**
   * Message processing routine, to override and provide specific behavior. This method is
   * called for messages with performative {@code Performative.QUERY_IF}.
   * @param   msg   message to process.
   * @return  response for the query message, or {@code null} to reject the query.
   */
  protected Message processQuery(Message msg) { return null; }

  /**
   * Provides a list of parameters exposed by this agent.
   * If the agent does not support parameters, this method should return {@code null}.
   * @return list of parameters, or null.
   */
  protected List<Parameter> getParameterList() { return null; }

  /**
   * Provides a list of index parameters exposed by this agent.
   * If the agent does not support this indexed parameter, this method should return {@code null}.
   * @param index parameter index
   * @return list of parameters, or null.
   */
  protected List<Parameter> getParameterList(int index) {
    // A negative index means not indexed, so it maps to the plain list. Any index of 0 or more
    // gives null unless overridden.
    if (index < 0)
      return getParameterList();
    return null;
  }

  /**
   * Generates a list of all values of enums that implement {@code Parameter}.
   * @param paramEnumClasses enumeration classes to expand.
   * @return list of all parameters
   */
  protected List<Parameter> allOf(Class... paramEnumClasses) {
    List<Parameter> p = new ArrayList<Parameter>();
    for (int i = 0; i < paramEnumClasses.length; i++) {
      // EnumSet.allOf throws ClassCastException for a non-enum class. The result lists each class
      // in turn, with its constants in declaration order.
      p.addAll(EnumSet.allOf(paramEnumClasses[i]));
    }
    return p;
  }

  /**
   * Gets a list of parameter classes for this agent.
   * This is convenient for generating the parameter schema.
   * @return set of parameter classes for this agent.
   */
  public List<Class<Parameter>> getParameterClasses() {
    List<Parameter> plist = getParameterList();
    // An empty list and a null list both give null, not an empty list.
    if (plist == null || plist.size() == 0)
      return null;
    List<Class<Parameter>> cset = new ArrayList<Class<Parameter>>();
    for (Parameter p: plist) {
      @SuppressWarnings("unchecked")
      Class<Parameter> c = (Class<Parameter>)p.getClass();
      // Each class appears once, in order of first appearance.
      if (!cset.contains(c))
        cset.add(c);
    }
    return cset;
  }

  /**
   * Gets a list of parameter classes for this agent for the specified index.
   * This is convenient for generating the parameter schema.
   * @param index parameter index.
   * @return set of parameter classes for this agent.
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
   * Null lets the parameter behavior's own default decide whether the parameter is read-only.
   */
  protected Boolean isReadOnly(Parameter p, int ndx) { return null; }
  protected Object getParam(Parameter p, int ndx) { return null; }
  protected Object setParam(Parameter p, int ndx, Object v) { return null; }

  /**
   * Converts a numeric object to a long.
   * Useful for parameter objects.
   * @param v value
   * @return value as a long
   */
  protected Long longValue(Object v) {
    if (v == null) return null;
    // Float and Double truncate toward zero: 2.9 gives 2 and -2.9 gives -2. A non-numeric String
    // throws NumberFormatException. Any other type gives null.
    if (v instanceof Long) return (Long)v;
    if (v instanceof Integer) return ((Integer)v).longValue();
    if (v instanceof Float) return ((Float)v).longValue();
    if (v instanceof Double) return ((Double)v).longValue();
    if (v instanceof String) return Long.valueOf((String)v);
    if (v instanceof Boolean) return (Boolean)v ? 1L : 0L;
    return null;
  }

  /**
   * Gets build version.
   * This method extracts build version information from the agent implementation jar file.
   * If the build version is not available, this returns {@code null}.
   * @return build version of the agent.
   */
  protected String getBuildInfo() {
    try {
      Class<?> cls = getClass();
      String cname = cls.getSimpleName();
      // Any exception gives null, such as when the class is not in a jar, so that the cast fails,
      // or when there is no manifest.
      URL res = cls.getResource(cname+".class");
      JarURLConnection conn = (JarURLConnection)res.openConnection();
      Manifest mf = conn.getManifest();
      Attributes attrs = mf.getMainAttributes();
      // A missing attribute prints as "null": version 1.2 with no timestamp gives "1.2/null".
      return attrs.getValue("Build-Version")+"/"+attrs.getValue("Build-Timestamp");
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Agent shutdown function invoked upon termination.
   */
  @Override
  protected void shutdown() {
    // Stops receiving lifecycle notices before announcing the termination.
    unsubscribe(topic(Topics.LIFECYCLE));
    try {
      // A failed send at shutdown is swallowed, so termination goes on.
      send(new AgentTerminationNtf(this));
    } catch (Exception ex) {
    }
  }

  /**
   * Agent termination function invoked if agent terminates abnormally.
   * @param ex exception that resulted in the abnormal termination.
   */
  protected void die(Throwable ex) {
    log.severe("Agent "+getName()+" died: "+ex.toString());
    unsubscribe(topic(Topics.LIFECYCLE));
    // AbnormalTerminationNtf is a subclass, so code that checks for AgentTerminationNtf also sees
    // it.
    send(new AbnormalTerminationNtf(this));
  }

  /**
   * Traces a message through the event tracer.
   *
   * @see org.zaldalor.unet.EventTracer
   *
   * @param msg incoming or stimulus message.
   * @return the same message.
   */
  protected Message trace(Message msg) {
    // Checked first so that the name string is not built while tracing is off.
    if (!EventTracer.enabled())
      return msg;
    // The name is the agent name, two colons and the logger name.
    EventTracer.trace(getName()+"::"+log.getName(), null, msg, null);
    return msg;
  }

  /**
   * Traces a response through the event tracer, keyed by the stimulus message.
   *
   * @see org.zaldalor.unet.EventTracer
   *
   * @param stimulus incoming or stimulus message.
   * @param response outgoing or response message.
   * @return the same response message.
   */
  protected Message trace(Message stimulus, Message response) {
    if (!EventTracer.enabled())
      return response;
    EventTracer.trace(getName()+"::"+log.getName(), stimulus, response, null);
    return response;
  }

  /**
   * Traces a response through the event tracer, keyed by the stimulus message.
   *
   * @see org.zaldalor.unet.EventTracer
   *
   * @param stimulus incoming or stimulus message.
   * @param response outgoing or response message.
   * @param tag used to indicate groups or categories of events.
   * @return the same response message.
   */
  protected Message trace(Message stimulus, Message response, Object tag) {
    if (!EventTracer.enabled())
      return response;
    EventTracer.trace(getName()+"::"+log.getName(), stimulus, response, tag);
    return response;
  }

  /**
   * System capability query request.
   * @param msg capability request message.
   * @return capability request response.
   */
  private Message processCapabilityReq(CapabilityReq msg) {
    Capability cap = msg.getCapability();
    // A null capability asks for the full list.
    if (cap == null)
      return new CapabilityListRsp(msg, capabilities);
    // Membership is tested with equals, so enum capabilities match by identity.
    return new Message(msg, capabilities.contains(cap) ? Performative.CONFIRM : Performative.DISCONFIRM);
  }
}
