package org.zaldalor.unet.remote;

import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;
import org.zaldalor.fjage.remote.Gateway;
import org.zaldalor.fjage.shell.BaseGroovyScript;
import org.zaldalor.unet.Services;

/**
 * Base class of the shell scripts of a node with remote control: a script can tell another node
 * a text, as the remote agent runs the '#' commands of a remote script request.
 */
public abstract class RemoteGroovyScript extends BaseGroovyScript {

  /**
   * Sends a text to a node through the REMOTE agent of this node.
   *
   * @param to address of the node.
   * @param text text, or a value sent as its string.
   * @return true if the remote agent agreed to send it.
   */
  public boolean tell(int to, Object text) {
    // A new gateway is opened for each call. The finally block closes it even when the lookup or
    // the request throws.
    Gateway gw = new Gateway(getContainer());
    try {
      RemoteTextReq req = new RemoteTextReq();
      req.setRecipient(gw.agentForService(Services.REMOTE));
      req.setTo(to);
      req.setText(String.valueOf(text));
      // Waits up to 10000 for a reply. A null reply and any performative other than AGREE both
      // give false.
      Message rsp = gw.request(req, 10000);
      return rsp != null && rsp.getPerformative() == Performative.AGREE;
    } finally {
      gw.close();
    }
  }
}
