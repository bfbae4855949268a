package com.tridium.websockets.router;

/**
 * ExactMatchSocketRegistration notifies registered WebSockets only when the 
 * event path exactly matches the registration path.  For example, if a WebSocket 
 * registers to receive events for "foo/bar/baz", a fireEvent call to path 
 * "foo/bar/baz" would notify the registered socket but not a call to "foo/bar" 
 * or  "foo".
 */
public class ExactMatchSocketRegistration
    extends SocketRegistration
{

    public ExactMatchSocketRegistration( String path )
    {
        super(path);
    }

    /**
     * Two paths match if they are exactly equal.
     */
    public boolean matches( String path )
    {
        String myPath = getPath();
        // Case-sensitive. A null event path never matches, and "foo/bar" does not match
        // "foo/bar/".
        return myPath.equals(path);
    }
   
}
