package com.tridium.websockets.router;

import com.tridium.websockets.ByteUtil;
import com.tridium.websockets.WebSocket;
import com.tridium.websockets.WebSocketState;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.baja.log.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the sockets subscribed to one path. Subclasses decide which event paths that path matches.
 */
public abstract class SocketRegistration
{

    /**
     * Return true if the WebSocket registered on this instance matches
     * the provided path.  The precise rules for path matching are
     * to be outlined by subclasses.
     */
    public abstract boolean matches( String path );

    /**
     * Register a {@link com.tridium.websockets.WebSocket} with this registration.
     * @throws IllegalArgumentException if the supplied WebSocket is null.
     */
    public void register( WebSocket socket )
    {
        if ( socket == null )
        {
            throw new IllegalArgumentException( "socket required" );
        }
        if ( LOG.isTraceOn() )
        {
            LOG.trace( new StringBuffer("SocketRegistration: registering socket: ").append( socket.getKey() )
              .append( " from host: " ).append( socket.getContext().getRemoteHost() )
              .append( " on path: " ).append( path ).toString() );
        }
        // The set keeps one entry per socket, so registering twice has no extra effect.
        sockets.add(socket);
    }
    
    /**
     * Unregister the {@link com.tridium.websockets.WebSocket} with this registration.
     * @throws IllegalArgumentException if the supplied WebSocket is null.
     */
    public void unregister( WebSocket socket )
    {
        if ( socket == null )
        {
            throw new IllegalArgumentException( "socket required" );
        }
        if ( LOG.isTraceOn() )
        {
            LOG.trace( new StringBuffer("SocketRegistration: unregistering socket ").append( socket.getKey() )
              .append( " from path " ).append( path ).toString() );
        }
        // Removing a socket that is not registered does nothing.
        sockets.remove(socket);
    }
    
    /**
     * Fire the provided JSONObject payload to all {@link com.tridium.websockets.WebSocket WebSockets}
     * registered with this SocketRegistration.
     */
    public void fire( JSONObject data )
        throws JSONException
    {
        // Built once, and the same bytes go to every socket.
        byte[] payload = toPayload(data);
        for ( Iterator iter = sockets.iterator(); iter.hasNext(); )
        {
            WebSocket socket = (WebSocket) iter.next();
            // Sockets that are not OPEN are skipped but stay registered.
            if ( socket.getState() == WebSocketState.OPEN )
            {
                try
                {
                    socket.send(payload);
                }
                catch ( IOException e )
                {
                    // A failed write is logged, and the loop moves on to the remaining sockets.
                    LOG.error( "SocketRegistration: Could not write to registered socket", e );
                }
            }
        }
    }

    /**
     * Builds the JSON envelope for the data provided with this
     * SocketRegistration.
     *
     * @param data the payload of this JSON message
     */
    public byte[] toPayload( JSONObject data )
        throws JSONException
    {
        // build {"path": "path", "data": {{data}} }
        JSONObject obj = new JSONObject();
        // For path "a/b" and data {"x":1}, this gives {"path":"a/b","data":{"x":1}}. Key order in
        // the output is not fixed.
        obj.put( "path", path );
        obj.put( "data", data );

        return ( ByteUtil.getUTF8Bytes( obj.toString() ) );
    }

    /**
     * Return the path that is managed by this registration.
     */
    public String getPath()
    {
        return this.path;
    }
    
    /**
     * Return a snapshot of the current registered sockets collection.
     */
    public Set getRegisteredSockets()
    {
        // A copy, so changes made by the caller do not affect the registration.
        return new HashSet( sockets );
    }

    /**
     * Two SocketRegistrations are equal if the underlying paths are equal.
     */
    public boolean equals( Object obj )
    {
        boolean equals = false;
        if ( obj instanceof SocketRegistration )
        {
            SocketRegistration reg = (SocketRegistration) obj;
            String path = reg.getPath();
            // Equality and hashCode depend only on the path, so registrations of different
            // subclasses with the same path are equal.
            equals = path.equals( this.path );
        }
        return equals;
    }

    /**
     * Uses the path's hash code.
     */
    public int hashCode()
    {
        return( path.hashCode() );
    }

    // instance variables

    private static Log LOG = Log.getLog( "websockets.router" );
    private String path;
    private Set sockets;

    // constructor

    public SocketRegistration( String path )
    {
        initialize();
        this.path = path;
    }

    // private methods

    private final void initialize()
    {
        this.sockets = new HashSet();

    }



}
