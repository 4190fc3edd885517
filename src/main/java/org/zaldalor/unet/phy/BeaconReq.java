package org.zaldalor.unet.phy;

import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * Request to broadcast a timestamped beacon.
 */
public class BeaconReq extends Message {

  private static final long serialVersionUID = 1L;
  /**
   * Frame type to send on (0 for control, 1 for data).
   */
  private int channel = 1;

  /**
   * REQUEST to be addressed with {@code setRecipient}.
   */
  public BeaconReq() {
    super(Performative.REQUEST);
  }

  public int getChannel() {
    return channel;
  }

  /**
   * Stored as given. Values other than 0 and 1 are not checked here.
   */
  public void setChannel(int channel) {
    this.channel = channel;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + perf.toString() + "[channel:" + channel + "]";
  }
}
