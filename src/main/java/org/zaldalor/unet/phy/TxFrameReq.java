package org.zaldalor.unet.phy;

import org.zaldalor.unet.DatagramReq;

/**
 * The <code>TxFrameReq</code> class encapsulates request messages to transmit frame data.
 */
public class TxFrameReq extends DatagramReq {

  private static final long serialVersionUID = 1L;

  private int type = 0;
  private boolean timestamp = false;
  private boolean is16BitTS = true;
  /**
   * Null means no scheduled transmission time has been set.
   */
  private Long txTime = null;
  private  boolean disableRxForTimedTx = true;
  private boolean clearBeforeTimedTx = true;

  /**
   * Default constructor. Creates a {@code TxFrameReq} with type control (0).
   */
  public TxFrameReq() {
  }

  /**
   * Constructor for a data (1) frame request
   * with the sender and recipient set as agentIDs.
   * @param req  datagram request
   */
  public TxFrameReq(DatagramReq req) {
    // Copies the payload so later changes to the original request's buffer do not alter this
    // frame; a null payload stays null.
    if (req.getData() != null)
      setData(req.getData().clone());
    setProtocol(req.getProtocol());
    setReliability(req.getReliability());
    setTo(req.getTo());
    // A request built from a datagram is always marked as a data frame (1), whatever the source
    // carried.
    setType(1);
    // Sender and message ID are carried over from the original request so replies and
    // notifications can be matched to it.
    sender = req.getSender();
    setRecipient(req.getRecipient());
    msgID = req.getMessageID();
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
   * Gets the flag to enable or disable timestamping of the frame.
   *
   * @return {@code true} if the frame is to be timestamped, {@code false} otherwise
   */
  public boolean isTimestamped() {
    return timestamp;
  }

  /**
   * Sets the flag to enable or disable timestamping of the frame.
   *
   * @param enabled {@code true} if the frame is to be timestamped, {@code false} otherwise
   */
  public void setTimestamped(boolean enabled) {
    timestamp = enabled;
  }

  /**
   * Gets the time at which to transmit the packet.
   *
   * @return transmission time, or null if not set
   */
  public Long getTxTime() {
    return txTime;
  }

  /**
   * Sets the time at which to transmit the packet.
   *
   * @param time transmission time
   */
  public void setTxTime(Long time) {
    this.txTime = time;
  }

  @Override
  public String toString() {
    String typestr;
    if (type == 0)
      typestr = "CONTROL";
    else if (type == 1)
      typestr = "DATA";
    else
      typestr = "UNKNOWN";
    // Type values other than 0 or 1 print as UNKNOWN; the byte count is 0 when there is no
    // payload.
    return getClass().getSimpleName() + ":" + perf.toString() + "[type:" + typestr + " to:" + getTo() + " protocol:" + getProtocol() + " (" + (getData() == null ? 0 : getData().length) + " bytes)]";
  }

  /**
   * Renders bytes as two-digit lowercase hex, for example 0x0A becomes "0a", with a line break
   * whenever the absolute index i reaches a multiple of 32.
   */
  protected String formatBytes(byte data[], int ofs, int len) {
    StringBuffer s = new StringBuffer();
    for (int i = ofs; i < ofs + len; i++) {
      // The break depends on the absolute index, not on the count printed, so a non-zero ofs
      // shifts where lines break.
      if ((i %32 == 0) && (i != 0))
        s.append('\n');
      // Masking with 0xFF keeps negative bytes from sign-extending into eight hex digits.
      String h = Integer.toHexString(data[i] & 0xFF);
      if (h.length() == 1)
        s.append('0');
      s.append(h);
    }
    return s.toString();
  }

  public boolean is16BitTS() {
    return is16BitTS;
  }

  public void set16BitTS(boolean is16BitTS) {
    this.is16BitTS = is16BitTS;
  }

  public boolean isDisableRxForTimedTx() {
    return disableRxForTimedTx;
  }

  public void setDisableRxForTimedTx(boolean disableRxForTimedTx) {
    this.disableRxForTimedTx = disableRxForTimedTx;
  }

  public boolean isClearBeforeTimedTx() {
    return clearBeforeTimedTx;
  }

  public void setClearBeforeTimedTx(boolean clearBeforeTimedTx) {
    this.clearBeforeTimedTx = clearBeforeTimedTx;
  }
}
