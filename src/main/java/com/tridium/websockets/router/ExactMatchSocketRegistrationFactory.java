package com.tridium.websockets.router;

/**
 * A factory implementation for creating exact match 
 * SocketRegistration instances.
 */
public class ExactMatchSocketRegistrationFactory
    implements SocketRegistrationFactory
{

  public SocketRegistration createSocketRegistration( String path )
  {
    // A new instance per call; EventRouter calls this once per distinct path.
    return( new ExactMatchSocketRegistration( path ) );
  }

}
