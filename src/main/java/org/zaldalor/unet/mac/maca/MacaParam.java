package org.zaldalor.unet.mac.maca;

import com.google.gson.annotations.JsonAdapter;

import org.zaldalor.unet.JsonTypeAdapter;
import org.zaldalor.fjage.param.Parameter;

/**
 * This is the list of parameters used by the MACA channel access protocol.
 */
@JsonAdapter(JsonTypeAdapter.class)
public enum MacaParam implements Parameter {

  /**
   * Back off protocol to be used.
   */
  backOffProtocol,

  /**
   * Contention window size used in the channel reservation and back off
   * procedure.
   */
  contensionWindowSize,

  /**
   * Number of reservation attempts before marking a connection lost.
   */
  reservationRetries,

  /**
   * Maximum range of the nodes in the network in meters. (Used for calculating
   * maximum proprgation delay)
   */
  maxRange,

  /**
   * Enable or disable multiple DATA packet acknowledgement.
   */
  multiAck,

  /**
   * Timeout period of receiving a CTS after sending a RTS.
   */
  acceptReqTimeout,

  /**
   * Time to live of entries in the DATA history of MACA.
   */
  ackTTL

}
