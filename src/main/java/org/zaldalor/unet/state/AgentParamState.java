/*
 * Holds one agent's recorded parameter values as a list of parameter, index and value entries.
 * Adding a parameter and index pair that already exists replaces the old entry and moves it to the
 * end of the list.
 */
package org.zaldalor.unet.state;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.zaldalor.fjage.param.Parameter;

public class AgentParamState implements Serializable {

	private static final long serialVersionUID = 1L;

	public AgentParamState() {
	}

	public class ParamValues implements Serializable {

		private static final long serialVersionUID = 1L;
		public Parameter parameter;
		public int index;
		public Object value;

		public ParamValues(Parameter parameter, int index, Object val) {
			this.parameter = parameter;
			this.index = index;
			value = val;
		}
	}

	public List<ParamValues> getParamValues() {
		return paramValues;
	}

	private List<ParamValues> paramValues = new ArrayList<>();

	public void addParameter(Parameter param, int index, Object val) {
		for (ParamValues p : paramValues) {
			if (p.parameter.equals(param) && p.index == index) {
				// Breaking right after the removal ends the for-each loop before its iterator sees
				// the changed list.
				paramValues.remove(p);
				break;
			}
		}
		paramValues.add(new ParamValues(param, index, val));
	}

	public void removeParameter(Parameter param) {
		paramValues.removeIf(p -> p.parameter.equals(param));
	}
}
