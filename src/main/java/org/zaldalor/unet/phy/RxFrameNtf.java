package org.zaldalor.unet.phy;

import org.zaldalor.fjage.AgentID;
import org.zaldalor.unet.DatagramNtf;

/**
 * This class defines PHY datagram frame received RxFrameNtf notification message
 *
 */
public class RxFrameNtf extends DatagramNtf {

  private static final long serialVersionUID = 1L;
  /* Frame type */
  private int type = 1;
  /**
   * Sender's transmit time in microseconds; null when the frame was not timestamped.
   */
  private Long timestamp = null ;
  /**
   * When true, the transmit time has wrapped and must be unwrapped against the receive time before
   * use.
   */
  private boolean is16BitTS = false;
  /**
   * Local receive time in microseconds.
   */
  private Long rxTime;

  public RxFrameNtf() {
    super();
  }

  public RxFrameNtf(AgentID recipient) {
    super(recipient);
  }
  /**
   * Accessor to retrieve configured frame type
   *
   * @return frame type configured in the modem
   */
  public int getType() {
    return type;
  }

  /**
   * Sets frame type
   *
   * @param type frame type
   */
  public void setType(int type) {
    this.type = type;
  }

  /**
   * local receive time stamp
   *
   * @param time local time in us
   */
  public void setRxTime(Long time) {
    this.rxTime = time;
  }
  public Long getRxTime() {
    return this.rxTime;
  }

  /**
   * received sender time stamp
   *
   * @param time sender time in us
   */
  public void setTxTime(Long time) {
    this.timestamp = time;
  }
  public Long getTxTime() {
    return this.timestamp;
  }

  /**
   * Accessor to check if the received timestamp is 16bit
   *
   * @return status 16bit rollover
   */
  public boolean is16BitTS() {
    return is16BitTS;
  }

  /**
   * Accessor to set 16bit rollover timestamp
   *
   * @param is16BitRx true if the time stamp is 16bit
   */
  public void set16BitTS(boolean is16BitRx) {
    this.is16BitTS = is16BitRx;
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
    // The transmit time is printed only when the frame carried one.
    if(getTxTime()!=null){
      return this.getClass().getSimpleName() + ":" + perf.toString() +
                "[type:"+ typestr +
             " from:"+getFrom()+" to:"+getTo()+" protocol:"+getProtocol() +
             " rxTime:" + getRxTime() +" txTime:" + getTxTime() +
             " ("+ (getData() == null ? 0 : getData().length)+" bytes)]"
             ;
    }
    else {
      return this.getClass().getSimpleName() + ":" + perf.toString() +
             "[type:"+ typestr +
             " from:"+getFrom()+" to:"+getTo()+" protocol:"+getProtocol() +
             " rxTime:" + getRxTime() +
             " ("+ (getData() == null ? 0 : getData().length)+" bytes)]";
    }
  }
}
