/*
 * Runs as an agent that records the parameter values other agents announce, and writes them out as
 * a Groovy script on request. Persistent ParamChangeNtf messages feed storeParameter, which keeps
 * the latest value per sender, parameter and index in agentStates. A SaveStateReq writes either
 * one agent's entries or every agent's to a file in the working directory. The reply tells whether
 * the write succeeded.
 */
package org.zaldalor.unet.state;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zaldalor.fjage.Agent;
import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.MessageBehavior;
import org.zaldalor.fjage.Performative;
import org.zaldalor.unet.ParamChangeNtf;
import org.zaldalor.fjage.param.Parameter;
import org.zaldalor.unet.Services;
import org.zaldalor.unet.Topics;

/*
 * State manager agent implementation
 */
public class StateManager extends Agent {
	// <AgentID, <parameter,value>>
	private Map<AgentID, AgentParamState> agentStates = new HashMap<>();

	public StateManager() {
	}

	@Override
	public void init() {
		register(Services.STATE_MANAGER);
		subscribe(topic(Topics.PARAMCHANGE));
		add(new MessageBehavior() {
			@Override
			public void onReceive(Message msg) {
				// Requests other than SaveStateReq are answered NOT_UNDERSTOOD. INFORM messages
				// other than ParamChangeNtf, and other performatives, get no reply.
				if (msg.getPerformative() == Performative.REQUEST) {
					Message rsp = new Message(msg, Performative.NOT_UNDERSTOOD);
					if (msg instanceof SaveStateReq) {
						rsp = processSaveStateReq((SaveStateReq) msg);
					}
					if (rsp != null) {
						agent.send(rsp);
					}
				}
				else if (msg.getPerformative() == Performative.INFORM) {
					if (msg instanceof ParamChangeNtf) {
						processParamChangeNtf((ParamChangeNtf) msg);
					}
				}
			}
		});
	}

	private void storeParameter(AgentID aid, Parameter parameter, int index, Object value) {
		// Creates an agent's record on its first notification; later values go into the same
		// record.
		if (!agentStates.containsKey(aid)) {
			agentStates.put(aid, new AgentParamState());
		}
		AgentParamState state = agentStates.get(aid);
		state.addParameter(parameter, index, value);
	}

	private void save(SaveStateReq msg) throws FileNotFoundException, IOException {
		Map<AgentID, AgentParamState> agentState = new HashMap<>();
		for (AgentID key : agentStates.keySet()) {
			AgentParamState state = agentStates.get(key);
			agentState.put(key,state);
		}
		writeToFile(agentState, msg.getStateName(), msg.getIgnoreParameters());
	}

	private void save(AgentID aid, SaveStateReq msg) throws FileNotFoundException, IOException {
		Map<AgentID, AgentParamState> agentState = new HashMap<>();
		// An agent that never sent a persistent change gets an empty record, so the file is still
		// created but holds no lines.
		AgentParamState state = agentStates.getOrDefault(aid, new AgentParamState());
		agentState.put(aid,state);
		writeToFile(agentState, msg.getStateName(), msg.getIgnoreParameters());
	}

	/**
	 * Writes the states, leaving out the ignored parameters; the stored states stay as they are.
	 */
	private void writeToFile(Map<AgentID, AgentParamState> agentState, String filename, List<Parameter> ignore) throws FileNotFoundException {
		Path base = Paths.get("").toAbsolutePath().normalize();
		// The state name gets .groovy appended, so cfg gives cfg.groovy in the working directory.
		// A name such as ../cfg resolves outside that directory, fails the check below and ends as
		// a FAILURE reply.
		Path target = base.resolve(filename + ".groovy").normalize();
		if (!target.startsWith(base)) {
			throw new FileNotFoundException("Invalid state name: " + filename);
		}
		try (PrintWriter out = new PrintWriter(new FileOutputStream(target.toFile()))) {
			for (AgentID agentid : agentState.keySet()) {
				String name = agentid.getName();
				AgentParamState mystate = agentState.get(agentid);
				for (AgentParamState.ParamValues pv : mystate.getParamValues()) {
					if (ignore.contains(pv.parameter)) continue;
					// An index of -1 or less writes a plain assignment such as phy.timeout = 5,
					// while index 2 writes phy[2].timeout = 5.
					if (pv.index > -1) {
						out.println(name + "[" + pv.index + "]." + pv.parameter.toString() + " = " + valueString(pv.value));
					}
					else {
						out.println(name + "." + pv.parameter.toString() + " = " + valueString(pv.value));
					}
				}
			}
		}
	}

	/**
	 * A string is written quoted, as Groovy reads it, an array as the list of its elements, any
	 * other value as its string.
	 */
	private static String valueString(Object value) {
		if (value instanceof String) return "'" + ((String)value).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") + "'";
		if (!value.getClass().isArray()) return value.toString();
		// Wrapping the array lets deepToString handle primitive and nested arrays alike: an int
		// array {1, 2} gives [[1, 2]], and stripping the outer brackets leaves [1, 2].
		String s = Arrays.deepToString(new Object[] { value });
		return s.substring(1, s.length() - 1);
	}

	private Message processSaveStateReq(SaveStateReq msg) {
		// The reply starts as FAILURE and becomes AGREE only after the write finishes, so any
		// exception leaves it a FAILURE.
		Message rsp = new Message(msg, Performative.FAILURE);
		try {
			if (msg.getAgentID() != null) {
				save(msg.getAgentID(), msg);
			}
			else {
				save(msg);
			}
			rsp.setPerformative(Performative.AGREE);
		} catch (Exception e) {
			log.severe(e.getMessage());
			e.printStackTrace();
		}
		return rsp;
	}

	private void processParamChangeNtf(ParamChangeNtf msg) {
		Map<Parameter, Object> paramValues = msg.getParamValues();
		if (msg.isPersistent()) {
			for (Parameter p : paramValues.keySet()) {
				// All values in one notification share its single index, and they are filed under
				// the sender's ID.
				storeParameter(msg.getSender(), p, msg.getIndex(), paramValues.get(p));
			}
		}
	}
}
