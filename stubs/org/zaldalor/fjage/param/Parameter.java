// Stand-in for the agent framework: written from this project's callers only.
package org.zaldalor.fjage.param;

import java.io.Serializable;

/**
 * A parameter of an agent, implemented by enums. Its name, {@code toString()}, names the bean
 * getter and setter of the agent that hold its value.
 */
public interface Parameter extends Serializable {
  int ordinal();
}
