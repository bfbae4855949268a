package com.tridium.websockets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.log.Log;

/**
 * Helpers shared by the web socket implementations.
 */
public class WebSocketUtil
{
  
  private static Log LOG = Log.getLog("websockets");
  
  /**
   * Close both streams of the socket, which ends its connection.
   */
  public static void closeSocketStreams(WebSocket ws)
  {
    try
    {
      // Both streams are taken before either is closed, since a closed connection may refuse to
      // hand out its streams.
      InputStream in = ws.getContext().getInputStream();
      OutputStream out = ws.getContext().getOutputStream();
      // If fetching or closing the output stream fails, the input stream is left open.
      out.close();
      in.close();
    }
    catch (IOException e)
    {
      // Failures are only logged, never rethrown, so callers cannot tell whether the streams
      // closed.
      LOG.warning("WebSocketUtil: IOException closing socket streams", e);
    }
  }
  
}
