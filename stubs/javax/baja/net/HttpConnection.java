// Stand-in for the station framework's HttpConnection: a client connection to a URI.
package javax.baja.net;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;

/**
 * A client TCP connection to the host and port of a URI.
 */
public class HttpConnection
{
  private String uri;
  private Socket socket;

  public String getUri() { return uri; }

  /**
   * The connection's socket, or null once it is closed.
   */
  public Socket getSocket() { return socket; }

  public void close() throws IOException
  {
    socket.close();
    socket = null;
  }

  public HttpConnection(String uri) throws IOException
  {
    URI u = URI.create(uri);
    this.uri = uri;
    this.socket = new Socket(u.getHost(), u.getPort());
  }
}
