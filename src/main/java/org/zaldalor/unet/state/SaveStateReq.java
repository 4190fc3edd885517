package org.zaldalor.unet.state;

import java.util.ArrayList;
import java.util.List;

import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;
import org.zaldalor.fjage.param.Parameter;

/*
 * Saves the UnetStack state. If an agent ID is specified, the state of particular agent is saved. Otherwise, the states of all the agents are saved
 */
public class SaveStateReq extends Message {

	private static final long serialVersionUID = 1L;
	private String stateName;
	private AgentID agentID;
	/**
	 * Starts empty, so toString and the state manager can iterate it when no ignore list is set.
	 */
	List<Parameter> ignoreList = new ArrayList<>();

	/**
	 * Creates a request message.
	 */
	public SaveStateReq() {
		super(Performative.REQUEST);
	}

	/**
	 * Get the state name
	 * @return state name
	 */
	public String getStateName() {
		return stateName;
	}

	/**
	 * Set the state name
	 * @param stateName state name
	 */
	public void setStateName(String stateName) {
		this.stateName = stateName;
	}

	/**
	 * Set the agentID. If the agentID is specified, the state of only that agent is stored. If agentID is not specified, all the agent states are stored.
	 * @param agentID agentID
	 */
	public void setAgentID(AgentID agentID) {
		this.agentID = agentID;
	}

	/**
	 * Get the agentID. 
	 * @return agentID
	 */
	public AgentID getAgentID() {
		return agentID;
	}
	
	/**
	 * Set the ignore list. Some parameters can be ignored
	 * @param ignoreList List of parameters to be ignored
	 */
	public void setIgnoreParameters(List<Parameter> ignoreList) {
		// The given list is kept as is, not copied, so later changes by the caller affect this
		// request.
		this.ignoreList = ignoreList;
	}
	
	/**
	 * Get the ignore list. 
	 * @return ignoreList
	 */
	public List<Parameter> getIgnoreParameters() {
		return ignoreList;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Produces text like "SaveStateReq:<perf>[stateName:s agentID:null ignoreList:[a b ]]".
		// Each ignored parameter is followed by a space.
		sb.append(this.getClass().getSimpleName() + ":" + perf.toString() + "[stateName:" + stateName + " agentID:" + agentID + " ignoreList:" + "[");
		for (Parameter p : ignoreList) {
			sb.append(p.toString() + " ");
		}
		sb.append("]]");
		return sb.toString();
	}
}
