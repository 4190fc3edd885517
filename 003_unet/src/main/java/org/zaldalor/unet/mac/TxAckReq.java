package org.zaldalor.unet.mac;

/**
 * Request to acknowledge a reliable reservation that a peer holds with this node. The peer gets
 * the acknowledgement as an {@link RxAckNtf}.
 */
public class TxAckReq extends ReservationReplyReq {

  private static final long serialVersionUID = 1L;
}
