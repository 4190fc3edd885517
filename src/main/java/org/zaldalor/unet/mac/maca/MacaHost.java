package org.zaldalor.unet.mac.maca;

/**
 * Enum for specific nodes involved in an interaction.
 *
 */
enum MacaHost {
  /* host is the transmitter of resource */
  transmitter,
  /* host is the receiver of resource */
  receiver,
  /* host is some other node */
  other
}
