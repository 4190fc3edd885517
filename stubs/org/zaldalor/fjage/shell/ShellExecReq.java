// Stand-in for the agent framework: written from this project's callers only.
package org.zaldalor.fjage.shell;

import java.io.File;
import java.util.List;

import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * Request to a shell to run a command, or a script file with arguments.
 */
public class ShellExecReq extends Message {

  private static final long serialVersionUID = 1L;

  private String cmd = null;
  private File script = null;
  private List<String> args = null;

  public ShellExecReq(AgentID shell, String cmd) {
    super(shell, Performative.REQUEST);
    this.cmd = cmd;
  }

  public ShellExecReq(AgentID shell, File script, List<String> args) {
    super(shell, Performative.REQUEST);
    this.script = script;
    this.args = args;
  }

  public String getCommand() {
    return cmd;
  }

  public File getScriptFile() {
    return script;
  }

  public List<String> getScriptArgs() {
    return args;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + perf.toString() + "[" + (cmd != null ? cmd : script + " " + args) + "]";
  }
}
