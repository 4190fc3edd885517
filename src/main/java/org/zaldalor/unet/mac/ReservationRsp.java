package org.zaldalor.unet.mac;

import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * Agreement to a {@link ReservationReq}: the reservation is queued, and its progress follows in
 * {@link ReservationStatusNtf}s.
 */
public class ReservationRsp extends Message {

  private static final long serialVersionUID = 1L;

  public ReservationRsp(Message req) {
    // Built from the request so that the agreement is tied to it. AGREE means the reservation is
    // queued, not started.
    super(req, Performative.AGREE);
  }
}
