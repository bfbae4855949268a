package com.tridium.websockets;

/**
 * The states a web socket passes through, in order.
 */
public enum WebSocketState
{
  /**
   * Constants follow lifecycle order, so reordering them changes their ordinals.
   */
  CONNECTING,
  OPEN,
  CLOSING,
  CLOSED
}
