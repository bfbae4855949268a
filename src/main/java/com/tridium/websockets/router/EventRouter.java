package com.tridium.websockets.router;

import com.tridium.websockets.WebSocket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes JSON events to the {@link com.tridium.websockets.WebSocket WebSockets}
 * registered on matching paths.
 */
public class EventRouter
{

  /**
   * Register the WebSocket as a subscriber of the passed-in path.
   * @param socket the socket to be notified of events on the path
   */
  public void register( String path, WebSocket socket )
  {
      requirePath( path );
      requireSocket( socket );
      // Looks up the registration by the exact path string and creates one through the factory on
      // first use, whatever matching rule that registration applies.
      SocketRegistration reg = getRegistration( path );
      reg.register( socket );
  }

  /**
   * Unregister the WebSocket as a subscriber of the passed-in path.
   * @param socket the socket to be unregistered from the specified path
   */
  public void unregister( String path, WebSocket socket )
  {
      requirePath( path );
      requireSocket( socket );
      // Unlike register, this removes the socket from every registration whose matches accepts the
      // path. With the default factory that is only the one with an equal path.
      Collection regs = getRegistrationsMatching( path );
      for ( Iterator i = regs.iterator(); i.hasNext(); )
      {
          SocketRegistration reg = (SocketRegistration) i.next();
          reg.unregister(socket);
      }
  }

  /**
   * Unregister the WebSocket from all paths.
   */
  public void unregisterAll( WebSocket socket )
  {
      requireSocket( socket );
      // Registrations stay in the map once emptied.
      for ( Iterator keys = pathToReg.keySet().iterator(); keys.hasNext(); )
      {
          String path = (String) keys.next();
          SocketRegistration reg = (SocketRegistration) pathToReg.get(path);
          reg.unregister( socket );       
      }
      
  }

  /**
   * Fires payload to interested, registered sockets.
   */
  public void fireJSONEvent( String path, JSONObject payload )
      throws JSONException
  {
      // A JSONException from one registration stops the loop, so later registrations are not
      // fired. HashMap order is unspecified, so which ones get reached is not fixed.
      for ( Iterator i = getRegistrationsMatching( path ).iterator(); i.hasNext(); )
      {
          SocketRegistration reg = (SocketRegistration) i.next();
          reg.fire( payload );
      }
  }

  public Collection getRegistrationsMatching( String path )
  {
      // A new list on each call, so callers may change it.
      Collection regs = new ArrayList();
      for ( Iterator keys = pathToReg.keySet().iterator(); keys.hasNext(); )
      {
          String key = (String) keys.next();
          SocketRegistration reg = (SocketRegistration) pathToReg.get(key);
          if ( reg.matches( path ) )
          {
              regs.add(reg);
          }
      }
      return regs;
  }

  public SocketRegistration getRegistration( String path )
  {
      SocketRegistration reg = (SocketRegistration) pathToReg.get(path);
      if ( reg == null )
      {
          reg = socketRegistrationFactory.createSocketRegistration(path);
          pathToReg.put(path, reg);
      }
      return reg;
  }

  public SocketRegistrationFactory getSocketRegistrationFactory()
  {
      return this.socketRegistrationFactory;
  }

  /**
   * Affects only paths registered afterwards; existing registrations keep their matching rule. The
   * factory must not be null when a new path is registered.
   */
  public void setSocketRegistrationFactory( SocketRegistrationFactory factory )
  {
      this.socketRegistrationFactory = factory;
  }

  private final void requirePath( String path )
  {
      if ( path == null )
      {
          throw new IllegalArgumentException( "path required" );
      }
  }

  private final void requireSocket( WebSocket socket )
  {
      if ( socket == null )
      {
          throw new IllegalArgumentException( "socket required" );
      }
  }

  private Map pathToReg;
  private SocketRegistrationFactory socketRegistrationFactory;
  
  private final void initialize()
  {
      pathToReg = new HashMap();
  }
  
  /**
   * Constructor.  Uses exact path matching for registrations by default.
   */
  public EventRouter()
  {
      initialize();
      setSocketRegistrationFactory( new ExactMatchSocketRegistrationFactory() );
  }


}
