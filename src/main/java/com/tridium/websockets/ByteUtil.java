package com.tridium.websockets;

import java.nio.charset.StandardCharsets;

/**
 * Conversions between strings and the bytes sent over a web socket.
 */
public class ByteUtil
{
  
  /**
   * Throws NullPointerException for a null string; there is no null-in, null-out case here.
   */
  public static byte[] getUTF8Bytes(String s)
  {
    return s.getBytes(StandardCharsets.UTF_8);
  }
  
  /**
   * Malformed UTF-8 is decoded to replacement characters rather than raising an error.
   */
  public static String toUTF8String(byte[] bytes)
  {
    return new String(bytes, StandardCharsets.UTF_8);
  }
  
  /**
   * A copy of the bytes, or null for null.
   */
  public static byte[] cloneBytes(byte[] bytes)
  {
    return bytes == null ? null : bytes.clone();
  }
  
}
