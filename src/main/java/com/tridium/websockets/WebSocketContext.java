package com.tridium.websockets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.sys.Context;

/**
 * The request a web socket was opened with and the streams it talks over.
 */
public interface WebSocketContext extends Context
{
  
  public String getRequestURI();
  
  public String getRemoteHost();
  
  public String getScheme();
  
  /**
   * Implementations may throw once the connection is closed rather than return a stream; see
   * closeSocketStreams.
   */
  public InputStream getInputStream() throws IOException;
  
  public OutputStream getOutputStream() throws IOException;
  
}
