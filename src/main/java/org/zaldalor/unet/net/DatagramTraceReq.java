package org.zaldalor.unet.net;

import org.zaldalor.unet.DatagramReq;

/**
 * Trace request. This message can be used to trace the hop-by-hop route of the
 * message when using source-based routing.
 *
 * <p>
 * This message is a subclass of the datagram DatagramReq, with performative
 * REQUEST, and should be properly initialized.
 *
 * <p>
 * Trace requests are responded to by a RouteTraceNtf notification containing a
 * list of node addresses the message passed through while reaching its
 * destination (or current hop it is held up at along the way).
 *
 * <p>
 * Trace requests are not guaranteed to follow the same route (or any route at
 * all) as the intended datagram message.
 *
 * @see DatagramReq
 * @see RouteTraceNtf
 */
public class DatagramTraceReq extends DatagramReq {
}
