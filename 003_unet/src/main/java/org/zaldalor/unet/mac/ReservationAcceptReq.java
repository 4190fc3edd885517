package org.zaldalor.unet.mac;

/**
 * Request to accept a reservation that a peer asks this node for, with a payload for the reply.
 * Without it the reservation is accepted anyway, with no payload of its own.
 */
public class ReservationAcceptReq extends ReservationReplyReq {

  private static final long serialVersionUID = 1L;
}
