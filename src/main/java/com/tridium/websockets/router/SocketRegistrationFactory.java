/*
 * Creates the SocketRegistration that EventRouter stores for a newly registered path.
 */
package com.tridium.websockets.router;

public interface SocketRegistrationFactory
{
    public SocketRegistration createSocketRegistration( String path );
}
