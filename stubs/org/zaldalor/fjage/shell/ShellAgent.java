// Stand-in for the agent framework: written from this project's callers only.
package org.zaldalor.fjage.shell;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.zaldalor.fjage.Agent;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.MessageBehavior;
import org.zaldalor.fjage.Performative;

/**
 * A shell that runs the commands and script files of {@link ShellExecReq}s with Groovy, one at a
 * time, and answers AGREE once one has run or FAILURE if it failed. Scripts have
 * {@link BaseGroovyScript} (or a subclass given to the constructor) as their base class, the
 * container bound to {@code container} and a script file's arguments to {@code args}.
 */
public class ShellAgent extends Agent {

  private final Class<? extends BaseGroovyScript> scriptBase;
  private GroovyShell groovy;

  public ShellAgent() {
    this(BaseGroovyScript.class);
  }

  public ShellAgent(Class<? extends BaseGroovyScript> scriptBase) {
    this.scriptBase = scriptBase;
  }

  @Override
  protected void init() {
    register(Services.SHELL);
    CompilerConfiguration cc = new CompilerConfiguration();
    cc.setScriptBaseClass(scriptBase.getName());
    Binding binding = new Binding();
    binding.setVariable("container", getContainer());
    groovy = new GroovyShell(scriptBase.getClassLoader(), binding, cc);
    add(new MessageBehavior() {
      @Override
      public void onReceive(Message msg) {
        if (msg instanceof ShellExecReq) send(new Message(msg, exec((ShellExecReq)msg)));
      }
    });
  }

  private Performative exec(ShellExecReq req) {
    try {
      if (req.getCommand() != null) groovy.evaluate(req.getCommand());
      else groovy.run(req.getScriptFile(), req.getScriptArgs());
      return Performative.AGREE;
    } catch (Exception | AssertionError ex) {
      log.warning("Shell request failed: " + ex);
      return Performative.FAILURE;
    }
  }
}
