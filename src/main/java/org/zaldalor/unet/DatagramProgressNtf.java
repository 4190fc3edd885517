package org.zaldalor.unet;

import org.zaldalor.fjage.Message;

/**
 * Notification of the progress of a datagram on its way. It goes to the sender of the request.
 */
public class DatagramProgressNtf extends Message {

  /**
   * Has no fields of its own beyond those of Message.
   */
  private static final long serialVersionUID = 1L;
}
