/*
 * Handles events for one WebSocket that subscribes to paths of an EventRouter. Each incoming
 * message is decoded as UTF-8 JSON. An action of "subscribe" registers the socket on every
 * whitespace-separated path in the "path" field, and other actions are ignored. When the socket
 * closes, it is removed from all paths.
 */
package com.tridium.websockets.router;

import com.tridium.websockets.ByteUtil;
import com.tridium.websockets.WebSocket;
import com.tridium.websockets.WebSocketCloseReason;
import com.tridium.websockets.WebSocketEventHandler;

import java.util.StringTokenizer;

import javax.baja.log.Log;
import javax.baja.sys.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class EventReceiver extends WebSocketEventHandler
{

  public void onOpen( Context cx )
  {
    if ( LOG.isTraceOn() )
    {
      LOG.trace( new StringBuffer( "EventReceiver: opened socket: " ).append( getSocket().getKey() ).toString() );
    }
  }

  public void onClose( WebSocketCloseReason reason, Context cx )
  {
    if ( LOG.isTraceOn() )
    {
      LOG.trace( new StringBuffer( "EventReceiver: closing socket: " ).append( getSocket().getKey() ).toString() );
    }
    router.unregisterAll( getSocket() );
  }

  public void onMessage( byte[] msg, Context cx )
  {
    String json = ByteUtil.toUTF8String( msg );
    try
    {
      JSONObject obj = new JSONObject( json );
      // determine action
      String action = obj.getString( "action" );
      if ( "subscribe".equals( action ) )
      {
        String path = obj.getString( "path" );
        // parse path -- separate multiple paths by white space
        StringTokenizer tokens = new StringTokenizer( path );
        // For a path of "a/b c/d" the socket is registered on both "a/b" and "c/d"; a blank path
        // registers nothing.
        while ( tokens.hasMoreTokens() )
        {
          String token = tokens.nextToken();
          router.register( token, getSocket() );
        }
      }
    }
    catch ( JSONException e )
    {
      // Malformed JSON, or a missing action or path field, is logged and the message dropped;
      // nothing is closed here.
      LOG.error( new StringBuffer( "invalid JSON data received: " ).append( json ).toString(), e );
    }
  }

  private EventRouter router;
  /**
   * The EventRouter manages the subscriptions and who-gets-which-events.
   */
  public EventReceiver( WebSocket socket, EventRouter router )
  {
    super( socket );
    initialize();
    if ( router == null )
    {
      throw ( new IllegalArgumentException( "EventRouter is required" ) );
    }
    this.router = router;
  }

  private Log LOG;

  private final void initialize()
  {
    LOG = Log.getLog( "websockets.router" );
  }

}
