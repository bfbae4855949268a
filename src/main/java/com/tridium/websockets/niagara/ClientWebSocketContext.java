/*
 * Gives a client-side web socket the request URI, remote host, scheme and byte streams of an
 * existing HttpConnection. The URI, host and scheme are captured once in the constructor. Each
 * stream call asks the connection for its current socket, so a connection whose socket is gone
 * yields an IOException.
 */
package com.tridium.websockets.niagara;

import com.tridium.websockets.WebSocketContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.baja.net.HttpConnection;
import javax.baja.sys.BasicContext;

/**
 * ClientWebSocketContext represents the client side input/output 
 * streams for a web socket connection.
 *
 */
public class ClientWebSocketContext extends BasicContext implements WebSocketContext
{
  private HttpConnection conn;
  private String remoteHost;
  private String requestURI;
  private String scheme;
  
  public String getRequestURI() { return requestURI; }
  public String getRemoteHost() { return remoteHost; }  
  public String getScheme() { return scheme; }
  
  public InputStream getInputStream() throws IOException 
  {
    if (conn.getSocket() != null)
    {
      return conn.getSocket().getInputStream();
    }
    else
    {
      throw new IOException("Connection closed");
    }
  }
  
  public OutputStream getOutputStream() throws IOException 
  {
    if (conn.getSocket() != null)
    {
      return conn.getSocket().getOutputStream();
    }
    else
    {
      throw new IOException("Connection closed");
    }
  }
  
  public ClientWebSocketContext(HttpConnection conn)
  {
    if (conn == null) throw new IllegalArgumentException("HttpConnection required");
    this.conn = conn;
    this.requestURI = conn.getUri();
    Socket s = conn.getSocket();
    if (s != null)
    {
      InetAddress addr = s.getInetAddress();
      if (addr != null)
      {
        // remoteHost stays null when the connection has no socket or the socket has no address.
        this.remoteHost = addr.getHostName();
      }
    }
    if (requestURI != null)
    {
      if (requestURI.indexOf("://") >= 0)
      {
        // The scheme is the part before "://"
        scheme = requestURI.substring(0, requestURI.indexOf("://"));
      }
    }
  }

}
