// Stand-in for the agent framework: written from this project's callers only.
package org.zaldalor.fjage.shell;

import groovy.lang.Script;

import org.zaldalor.fjage.Container;

/**
 * Base class of the Groovy scripts that the shell runs. The shell binds the container it runs in
 * to the variable {@code container}.
 */
public abstract class BaseGroovyScript extends Script {

  public Container getContainer() {
    return (Container)getBinding().getVariable("container");
  }
}
