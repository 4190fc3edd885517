/*
 * Enumerates predefined services, which UnetAgent records as class name, dot, constant name.
 */
package org.zaldalor.unet;

/**
 * Predefined services in UnetStack modem.
 * 
 */
public enum Services {
  NODE_INFO,
  ADDRESS_RESOLUTION,
  DATAGRAM,
  PHYSICAL,
  RANGING,
  BASEBAND,
  LINK,
  MAC,
  ROUTING,
  ROUTE_MAINTENANCE,
  TRANSPORT,
  REMOTE,
  STATE_MANAGER,
  SCHEDULER
}
