package com.tridium.websockets;

/**
 * Why a web socket is closed; each protocol maps a reason to its own code.
 */
public enum WebSocketCloseReason
{
  /**
   * These reasons are protocol-neutral; the hybi-00 close frame carries none of them.
   */
  NORMAL,
  GOING_AWAY,
  PROTOCOL_ERROR,
  CANNOT_ACCEPT_DATA,
  INCONSISTENT_DATA,
  POLICY_VIOLATION,
  MESSAGE_TOO_BIG,
  EXTENSION_NEGOTIATION_FAILURE,
  UNEXPECTED_CONDITION
}
