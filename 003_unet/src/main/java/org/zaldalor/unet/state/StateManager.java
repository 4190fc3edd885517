package org.zaldalor.unet.state;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zaldalor.fjage.Agent;
import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.MessageBehavior;
import org.zaldalor.fjage.Performative;
import org.zaldalor.fjage.param.Parameter;
import org.zaldalor.unet.ParamChangeNtf;
import org.zaldalor.unet.Services;
import org.zaldalor.unet.Topics;
import org.zaldalor.unet.scheduler.SchedulerParam;

/**
 * State manager agent. This agent subscribes to parameter changes on other agents. These changes are
 * stored, and on a SaveStateReq event, are then written to a groovy (initialization script) file.
 */
public class StateManager extends Agent {

  private Map<AgentID, AgentParamState> agentStates;

  public StateManager() {
    this.agentStates = new HashMap<AgentID, AgentParamState>();
  }

  @Override
  public void init() {
    register(Services.STATE_MANAGER);
    subscribe(topic(Topics.PARAMCHANGE));
    add(new MessageBehavior() {
      @Override
      public void onReceive(Message msg) {
        if (msg.getPerformative() == Performative.REQUEST) {
          // Requests of any other type are answered NOT_UNDERSTOOD.
          Message rsp = new Message(msg, Performative.NOT_UNDERSTOOD);
          if (msg instanceof SaveStateReq) {
            rsp = processSaveStateReq((SaveStateReq) msg);
          } else if (msg instanceof ClearStateReq) {
            rsp = processClearStateReq((ClearStateReq) msg);
          }
          if (rsp != null) agent.send(rsp);
        } else if (msg.getPerformative() == Performative.INFORM) {
          if (msg instanceof ParamChangeNtf)
            processParamChangeNtf((ParamChangeNtf) msg);
        }
      }
    });
  }

  /**
   * Stores the information identifying the changed parameter in agentStates.
   *
   * @param aid        - agent id of the agent whose parameter was changed
   * @param parameter  - the parameter that was changed
   * @param index      - used for array parameters
   * @param value      - new value of the parameter
   */
  private void storeParameter(AgentID aid, Parameter parameter, int index, Object value) {
    // Entries are created lazily, so only agents that reported a change have state.
    if (!this.agentStates.containsKey(aid)) {
      this.agentStates.put(aid, new AgentParamState());
    }

    AgentParamState state = this.agentStates.get(aid);
    state.addParameter(parameter, index, value);
  }

  /**
   * Write the given states to a file specified in the 'SaveStateReq' message
   *
   * @param msg  - Message initiating the save i.e. a 'SaveStateReq'
   */
  private void save(SaveStateReq msg) throws FileNotFoundException, IOException {

    // Only the map is new; it holds the same AgentParamState objects as agentStates.
    Map<AgentID, AgentParamState> agentState = new HashMap<AgentID, AgentParamState>();

    for (AgentID key : this.agentStates.keySet()) {

      AgentParamState state = this.agentStates.get(key);
      agentState.put(key, state);
    }

    writeToFile(agentState, msg.getStateName(), msg.getIgnore());

  }

  /**
   * Write the state of the given agent to a file specified in the 'SaveStateReq' message
   *
   * @param aid  - agent whose state is to be saved
   * @param msg  - Message initiating the save i.e. a 'SaveStateReq'
   */
  private void save(AgentID aid, SaveStateReq msg) throws FileNotFoundException, IOException {

    Map<AgentID, AgentParamState> agentState = new HashMap<AgentID, AgentParamState>();

    // An agent with no recorded changes gets an empty state, so the file holds only its agent()
    // line.
    AgentParamState state = this.agentStates.getOrDefault(aid, new AgentParamState());
    agentState.put(aid, state);

    writeToFile(agentState, msg.getStateName(), msg.getIgnore());

  }

  /**
   * Writes the state to the mentioned file name, leaving out the ignored parameters; the stored
   * states stay as they are.
   *
   * @param agentState - state to write
   * @param filename   - filename to save the state in
   * @param ignore     - parameters not to write
   * @throws FileNotFoundException
   */
  private void writeToFile(Map<AgentID, AgentParamState> agentState, String filename, List<Parameter> ignore)
      throws FileNotFoundException {
    // The suffix is always appended, so a state name of "boot" writes boot.groovy; an existing
    // file is overwritten.
    try (PrintWriter out = new PrintWriter(new FileOutputStream(filename + ".groovy"))) {

      for (AgentID agentid : agentState.keySet()) {
        String name = agentid.getName();
        out.println("def " + name + " = agent('" + name + "')");

        AgentParamState mystate = agentState.get(agentid);

        for (AgentParamState.ParamValues pv : mystate.getParamValues()) {
          if (ignore.contains(pv.parameter)) continue;
          String pvs = getInitString(pv.value);

          // Values with no init string are left out rather than written as null.
          if (pvs != null) {
            // An index of -1 or below marks a non-indexed parameter; index 2 writes name[2].param
            // = value.
            if (pv.index > -1) {
              out.println(name + "[" + pv.index + "]." + pv.parameter.toString() + " = " + pvs);
            } else {
              out.println(name + "." + pv.parameter.toString() + " = " + pvs);
            }
          }
        }
      }
    }
  }

  /**
   * Gets a groovy init string for the given object. Handles numbers, booleans, strings, arrays and
   * objects providing a toInitString() method.
   * @param obj the object
   * @return the init string
   */
  private String getInitString(Object obj) {
    if (obj == null) return null;
    if (obj instanceof Number) return obj.toString();
    if (obj instanceof Boolean) return obj.toString();
    // Backslashes are escaped first so the backslashes added for quotes and newlines are not
    // doubled; a'b becomes 'a\'b'.
    if (obj instanceof String) return "'" + obj.toString().replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") + "'";
    if (obj.getClass().isArray()) {
      StringBuffer sb = new StringBuffer();
      sb.append('[');
      for (int i = 0; i < Array.getLength(obj); i++) {
        Object element = Array.get(obj, i);
        if (i > 0) sb.append(", ");
        // Elements are converted recursively, so int[]{1, 2} gives [1, 2]; a null element appears
        // as null.
        sb.append(getInitString(element));
      }
      sb.append(']');
      return sb.toString();
    }
    try {
      // Any failure here, including a missing toInitString(), is logged and the parameter is
      // skipped.
      Method mid = obj.getClass().getMethod("toInitString", (Class[]) null);
      return (String) mid.invoke(obj, (Object[]) null);
    } catch (Exception ex) {
      log.warning("Cannot save state: " + ex.toString());
      return null;
    }
  }

  /**
   * Process request to clear parameter states maintained by the StateManager
   */
  private Message processClearStateReq(ClearStateReq msg) {
    // Drops every stored state, so later saves hold only changes made after this request.
    this.agentStates.clear();
    return new Message(msg, Performative.AGREE);
  }

  /**
   * Process request to write current state maintained by the StateManager to a file
   */
  private Message processSaveStateReq(SaveStateReq msg) {
    // Stays FAILURE unless the file is fully written.
    Message rsp = new Message(msg, Performative.FAILURE);

    try {
      if (msg.getAgentID() != null) {
        save(msg.getAgentID(), msg);
      } else {
        save(msg);
      }
      rsp.setPerformative(Performative.AGREE);
    } catch (Exception e) {
      log.severe(e.getMessage());
      e.printStackTrace();
    }

    return rsp;
  }

  /**
   * Process notification of changed parameters in other agents
   */
  private void processParamChangeNtf(ParamChangeNtf msg) {
    Map<Parameter, Object> paramValues = msg.getParamValues();
    // Every parameter in one notification is stored with the same index.
    for (Parameter p : paramValues.keySet()) {
        // ignore real-time clock of scheduler
      if (p == SchedulerParam.rtc) continue;
      storeParameter(msg.getSender(),p, msg.getIndex(),paramValues.get(p));
    }
  }

}
