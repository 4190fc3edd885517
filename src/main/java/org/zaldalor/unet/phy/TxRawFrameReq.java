package org.zaldalor.unet.phy;

import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * The <code>TxRawFrameReq</code> class encapsulates request messages to transmit raw frame data.
 */
public class TxRawFrameReq extends Message {

  private static final long serialVersionUID = 1L;
  protected byte[] data = null;

  protected int type;

  /**
   * Default constructor. Creates a {@code TxRawFrameReq} with type control (0).
   */
  public TxRawFrameReq() {
    super(Performative.REQUEST);
    // Only the no-argument constructor sets type explicitly; the recipient constructor leaves it
    // at the int default, which is also 0.
    type = 0;
  }

  /**
   * Creates a {@code TxRawFrameReq} with the given recipient {@code AgentID}.
   * @param recipient recipient
   */
  public TxRawFrameReq(AgentID recipient) {
    super(recipient, Performative.REQUEST);
  }

  /**
   * Gets the frame type.
   *
   * @return frame type (0 for control, 1 for data).
   */
  public int getType() {
    return type;
  }

  /**
   * Sets the frame type.
   *
   * @param type frame type (0 for control, 1 for data).
   */
  public void setType(int type) {
    this.type = type;
  }

  /**
   * Set the data to be transfered
   * @param data  message data
   */
  public void setData(byte[] data) {
    // The array is kept by reference, so later changes by the caller show up in this request.
    this.data = data;
  }
  
  /**
   * Get the data to be transfered
   * @return the data to be transfered(in bytes)
   */
  public byte[] getData() {
    return data;
  }

  @Override
  public String toString() {
    StringBuffer s = new StringBuffer();
    s.append(getClass().getSimpleName() + ":" + perf.toString());
    s.append("[type:");
    if (type == 0)
      s.append("CONTROL");
    else if (type == 1)
      s.append("DATA");
    else
      s.append("UNKNOWN");
    s.append(" (");
    // A null payload is reported as 0 bytes.
    s.append(data == null ? 0 : data.length);
    s.append(" bytes)]");
    return s.toString();
  }
}
