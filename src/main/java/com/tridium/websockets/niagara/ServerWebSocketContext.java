/*
 * Exposes a servlet-backed web socket's request URI, remote host, scheme, user and streams, all
 * drawn from the WebOp it wraps. URI, host and scheme are copied from the request once in the
 * constructor. The user and the streams are fetched from the WebOp on every call.
 */
package com.tridium.websockets.niagara;

import com.tridium.websockets.WebSocketContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.sys.BasicContext;
import javax.baja.sys.User;
import javax.baja.web.WebOp;
import javax.servlet.http.HttpServletRequest;

/**
 * ServerWebSocketContext represents the server side input/output 
 * streams for a web socket connection.
 *
 */
public class ServerWebSocketContext extends BasicContext implements WebSocketContext
{
  
  private WebOp op;
  private String remoteHost;
  private String requestURI;
  private String scheme;
  
  public String getRequestURI() { return requestURI; }
  public String getRemoteHost() { return remoteHost; }
  public String getScheme() { return scheme; }
  public User getUser() { return op.getUser(); }
  
  public InputStream getInputStream() throws IOException { return op.getRequest().getInputStream(); }
  public OutputStream getOutputStream() throws IOException { return op.getResponse().getOutputStream(); }
  
  public ServerWebSocketContext(WebOp op)
  {
    if (op == null) throw new IllegalArgumentException("WebOp required");
    HttpServletRequest req = op.getRequest();
    this.op = op;
    this.remoteHost = req.getRemoteHost();
    // The servlet request URI is the path without the query string, and the scheme is the
    // request's own, such as "https".
    this.requestURI = req.getRequestURI();
    this.scheme = req.getScheme();
  }

}
