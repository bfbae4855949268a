/*
 * Decides which protocol a web socket upgrade request uses, builds the matching server socket, and
 * tracks open sockets to cap how many may exist. getWebSocket refuses once the tracked count
 * reaches the maximum; otherwise it creates a socket and attaches a SocketCounter. That counter's
 * onOpen adds the socket to the set and its onClose removes it. shutdown closes every tracked
 * socket, and a spy page lists them; all access to the set is guarded by activeSocketsMutex.
 */
package com.tridium.websockets.niagara;

import com.tridium.websockets.ByteUtil;
import com.tridium.websockets.HandshakeException;
import com.tridium.websockets.NoSocketsAvailableException;
import com.tridium.websockets.WebSocket;
import com.tridium.websockets.WebSocketCloseReason;
import com.tridium.websockets.WebSocketContext;
import com.tridium.websockets.WebSocketEventHandler;
import com.tridium.websockets.WebSocketFactory;
import com.tridium.websockets.niagara.hybi00.Hybi00ServerWebSocket;
import com.tridium.websockets.niagara.rfc6455.RFC6455ServerWebSocket;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import javax.baja.log.Log;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Context;
import javax.baja.web.WebOp;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * NWebSocketFactory manages the complete lifecycle of all currently open websockets.
 */
public class NWebSocketFactory implements WebSocketFactory
{
  public static final int DEFAULT_MAX_ACTIVE_SOCKETS = 15;
  private static Log LOG = Log.getLog("websockets.niagara");
  
  /**
   * Membership uses NWebSocket's equals and hashCode, so it rests on each socket's key.
   */
  private Set sockets;
  private int maxActiveSockets;
  private Object activeSocketsMutex;
  
  /**
   * Retrieve an unopened web socket from the specified HTTP request
   */
  public WebSocket getWebSocket(WebOp op) throws NoSocketsAvailableException, HandshakeException, IOException
  {
    // Only sockets that have fired onOpen are counted, so sockets handed out but not yet
    // handshaken do not count; with the default of 15 and 15 open, the next request gets
    // NoSocketsAvailableException.
    if (getActiveSockets() >= maxActiveSockets)
    {
      throw new NoSocketsAvailableException();
    }
    NWebSocket ws = createSocket(op);
    // The socket is still CONNECTING here, so nothing fires at once; onOpen reaches the counter
    // when the handshake succeeds and the event manager starts its listener.
    ws.attachHandler(new SocketCounter(ws));
    return ws;
  }
  
  protected NWebSocket createSocket(WebOp op) throws HandshakeException, IOException
  {
    HttpServletRequest req = op.getRequest();
    HttpServletResponse resp = op.getResponse();
    // RFC6455 is tested first, so a request that satisfies both checks gets an RFC6455 socket.
    if (isRFC6455(req, resp))
    {
      return new RFC6455ServerWebSocket(op);
    }
    else if (isHybi00(req, resp))
    {
      return new Hybi00ServerWebSocket(op);
    }
    else
    {
      throw new HandshakeException("Could not determine web socket protocol");
    }
  }
  
  /** 
   * Closes all open sockets with a GOING_AWAY reason and a shutdown message.
   */
  public void shutdown() 
  {
    // Iterates a copy, taken under the mutex, because closing a socket fires SocketCounter.onClose,
    // which removes it from the set.
    Set copy;
    synchronized (activeSocketsMutex) { copy = new HashSet(sockets); }
    for (Iterator it = copy.iterator() ; it.hasNext() ; )
    {
      WebSocket ws = (WebSocket)it.next();
      try
      {
        // Attaching a WebSocketCloser first means the close event below also closes the socket's
        // streams; cleanupSocket does nothing for a socket that is neither open nor closing.
        WebSocketCloser.cleanupSocket(ws);
        ws.close(WebSocketCloseReason.GOING_AWAY, ByteUtil.getUTF8Bytes("Station is shutting down"));
      }
      catch (IOException e)
      {
        // A failure on one socket is logged and the loop goes on to the rest.
        LOG.error("NWebSocketFactory: IOException during shutdown: ", e);
      }
    }
  }
  
  /**
   * Determines whether the HTTP request is for a web socket that implements RFC6455
   */
  public static boolean isRFC6455(HttpServletRequest req, HttpServletResponse resp)
  {
    // First, we ensure that we have all of the components we need for RFC6455
    String connection = req.getHeader("Connection");
    String upgrade = req.getHeader("Upgrade");
    String version = req.getHeader("Sec-WebSocket-Version");
    boolean hasConnection = false, hasUpgrade = false, hasVersion = false;
    
    if (connection != null)
    {
      // Connection may list several tokens; "keep-alive, Upgrade" passes because tokens are split
      // on spaces and commas and compared ignoring case.
      for (StringTokenizer st = new StringTokenizer(connection, " ,") ; st.hasMoreTokens() ;)
      {
        String token = st.nextToken();
        if (token.equalsIgnoreCase("upgrade"))
        {
          hasConnection = true;
          break;
        }
      }
    }
    hasUpgrade = "websocket".equalsIgnoreCase(upgrade);
    // Version must be exactly "13"; a request sending "8" fails this check.
    hasVersion = "13".equals(version);
    
    return hasConnection && hasUpgrade && hasVersion;
  }
  
  /**
   * Determines whether the HTTP request is the initial request to establish a web socket connection using hybi-00
   */
  public static boolean isHybi00(HttpServletRequest req, HttpServletResponse resp)
  {
    // We ensure that we have all of the components we need for hybi-00
    String connection = req.getHeader("Connection");
    String upgrade = req.getHeader("Upgrade");
    String key1 = req.getHeader("Sec-WebSocket-Key1");
    String key2 = req.getHeader("Sec-WebSocket-Key2");
    
    // Unlike the RFC6455 check, the whole Connection value must equal "upgrade" ignoring case, so
    // "keep-alive, Upgrade" fails here; both key headers must be present.
    return (
      "upgrade".equalsIgnoreCase(connection) &&
      "websocket".equalsIgnoreCase(upgrade) &&
      key1 != null &&
      key2 != null
    );
  }
  
  /**
   * Called from SocketCounter.onOpen; a socket whose key equals one already present is not added a
   * second time.
   */
  protected void incrementActiveSockets(WebSocket ws) 
  { 
    synchronized (activeSocketsMutex) 
    {
      sockets.add(ws);
    }
  }
  
  protected void decrementActiveSockets(WebSocket ws) 
  { 
    synchronized (activeSocketsMutex) 
    {
      sockets.remove(ws);
    }
  }
  
  public int getActiveSockets() 
  {
    synchronized (activeSocketsMutex) 
    {
      return sockets.size();
    }
  }
  
  public int getMaxActiveSockets() { return maxActiveSockets; }
  /**
   * Only new requests are checked against the cap, so lowering it leaves already open sockets
   * running.
   */
  public void setMaxActiveSockets(int max) { this.maxActiveSockets = max; }
  
  private final void initialize()
  {
    this.sockets = new HashSet();
    this.maxActiveSockets = DEFAULT_MAX_ACTIVE_SOCKETS;
    this.activeSocketsMutex = new Object();
  }
    
  /**
   * Ties one socket's open and close events to its membership in the tracked set.
   */
  protected class SocketCounter extends WebSocketEventHandler
  {
    
    public void onOpen(Context cx)
    {
      incrementActiveSockets(getSocket());
      if (LOG.isTraceOn())
      {
        LOG.trace(new StringBuffer("NWebSocketFactory: added socket to pool (activeSockets: ").append(getActiveSockets()).append(')').toString());
      }
    }
    
    public void onClose(WebSocketCloseReason reason, Context cx)
    {
      decrementActiveSockets(getSocket());
      if (LOG.isTraceOn())
      {
        LOG.trace(new StringBuffer("NWebSocketFactory: removed socket from pool (activeSockets: ").append(getActiveSockets()).append(')').toString());
      }
    }
    
    public SocketCounter(WebSocket ws)
    {
      super(ws);
    }
    
  }
  
  public NWebSocketFactory()
  {
    this.initialize();
    // Each factory instance registers its spy page under "websockets" on the root spy.
    Spy.ROOT.add("websockets", new NWebSocketFactorySpy());
  }
  
  private class NWebSocketFactorySpy extends Spy
  {
    
    public void write(SpyWriter writer) throws Exception
    {
      writer.startTable(true);
      writer.w("<tr>");
      writer.w("<th>Request URI</th>");
      writer.w("<th>Remote Host</th>");
      writer.w("<th>Scheme</th>");
      writer.w("<th>User</th>");
      writer.w("<th>Socket Type</th>");
      writer.w("</tr>\n");
      // Iterates a copy taken under the mutex, so a socket opening or closing during the write
      // cannot disturb iteration.
      Set copy;
      synchronized (activeSocketsMutex) { copy = new HashSet(sockets); }
      for (Iterator it = copy.iterator() ; it.hasNext() ; )
      {
        WebSocket ws = (WebSocket)it.next();
        WebSocketContext cx = ws.getContext();
        String uri = cx.getRequestURI();
        String remoteHost = cx.getRemoteHost();
        String scheme = cx.getScheme();
        String user = cx.getUser().getUsername();
        String className = ws.getClass().getName();
        // For "a.b.RFC6455ServerWebSocket" this yields "RFC6455ServerWebSocket"; with no dot,
        // lastIndexOf gives -1 and the whole name is kept.
        String simple = className.substring(className.lastIndexOf(".") + 1);
        writer.tr(uri, remoteHost, scheme, user, simple);
      }
      writer.endTable();
    }
    
  }
  
}
