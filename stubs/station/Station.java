// Stand-in for the station that loads this module: a web server on 127.0.0.1 that hands upgrade
// requests to the module, serves its spy page and reads console commands. It signs nobody in:
// every request is made for the account that runs it.
package station;

import com.tridium.websockets.HandshakeException;
import com.tridium.websockets.NoSocketsAvailableException;
import com.tridium.websockets.WebSocket;
import com.tridium.websockets.niagara.NWebSocketFactory;
import com.tridium.websockets.router.EventReceiver;
import com.tridium.websockets.router.EventRouter;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import javax.baja.log.Log;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.User;
import javax.baja.web.WebOp;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in station: run it with the port to listen on; its console takes
 * "fire PATH JSON" and "shutdown".
 */
public class Station
{
  private static Log LOG = Log.getLog("station");

  public final NWebSocketFactory factory = new NWebSocketFactory();
  public final EventRouter router = new EventRouter();
  private ServerSocket server;

  public static void main(String[] args) throws IOException
  {
    Station station = new Station(Integer.parseInt(args[0]));
    System.out.println("Station listening on 127.0.0.1:" + station.getPort());
    BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
    for (String line = console.readLine(); line != null && station.command(line); line = console.readLine());
  }

  public int getPort() { return server.getLocalPort(); }

  /**
   * Carry out one console command; false once the station has shut down.
   */
  public boolean command(String line)
  {
    String[] words = line.trim().split(" ", 3);
    if (words[0].equals("fire") && words.length == 3)
    {
      try
      {
        router.fireJSONEvent(words[1], new JSONObject(words[2]));
      }
      catch (JSONException e)
      {
        System.out.println("invalid JSON: " + e.getMessage());
      }
    }
    else if (words[0].equals("shutdown"))
    {
      factory.shutdown();
      try { server.close(); } catch (IOException e) {}
      return false;
    }
    else if (words[0].length() > 0)
    {
      System.out.println("commands: fire PATH JSON | shutdown");
    }
    return true;
  }

  /**
   * Read one request off the socket: the spy page is answered at once, anything else
   * is handed to the factory as an upgrade request.
   */
  private void serve(Socket socket)
  {
    try
    {
      InputStream in = socket.getInputStream();
      String[] requestLine = readLine(in).split(" ");
      Map headers = new HashMap();
      for (String line = readLine(in); line.length() > 0; line = readLine(in))
      {
        int colon = line.indexOf(':');
        headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
      }
      String uri = requestLine[1].split("\\?")[0];
      if (uri.equals("/spy/websockets"))
      {
        StringWriter html = new StringWriter();
        SpyWriter writer = new SpyWriter(html);
        writer.w("<html><body><h1>websockets</h1>\n");
        Spy.ROOT.get("websockets").write(writer);
        writer.w("</body></html>\n");
        writer.flush();
        reply(socket, 200, "text/html", html.toString());
        return;
      }
      WebOp op = new WebOp(request(socket, uri, headers), response(socket.getOutputStream()), new User(System.getProperty("user.name")));
      try
      {
        WebSocket ws = factory.getWebSocket(op);
        ws.attachHandler(new EventReceiver(ws, router));
        ws.handshake();
      }
      catch (HandshakeException e)
      {
        reply(socket, 400, "text/plain", String.valueOf(e.getMessage()));
      }
      catch (NoSocketsAvailableException e)
      {
        reply(socket, 503, "text/plain", e.getMessage());
      }
    }
    catch (Exception e)
    {
      LOG.warning("Station: could not serve request", e);
      try { socket.close(); } catch (IOException x) {}
    }
  }

  /**
   * One header line, read byte by byte so that what follows the headers stays in the stream.
   */
  private static String readLine(InputStream in) throws IOException
  {
    StringBuffer line = new StringBuffer();
    for (int b = in.read(); b != '\n'; b = in.read())
    {
      if (b < 0) throw new EOFException("request ended");
      if (b != '\r') line.append((char)b);
    }
    return line.toString();
  }

  private static void writeHead(OutputStream out, int status, String headers) throws IOException
  {
    // Any status but 101, 200 or 400 gets this reason, so setStatus(404) sends "404 Service
    // Unavailable".
    String reason = status == 101 ? "Switching Protocols" : status == 200 ? "OK" : status == 400 ? "Bad Request" : "Service Unavailable";
    out.write(("HTTP/1.1 " + status + " " + reason + "\r\n" + headers + "\r\n").getBytes("ISO-8859-1"));
    out.flush();
  }

  /**
   * Answer with a whole response and end the connection.
   */
  private static void reply(Socket socket, int status, String type, String body) throws IOException
  {
    byte[] bytes = body.getBytes("UTF-8");
    writeHead(socket.getOutputStream(), status, "Content-Type: " + type + "; charset=UTF-8\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n");
    socket.getOutputStream().write(bytes);
    socket.close();
  }

  /**
   * The request as the module reads it: headers, remote host, URI, scheme and the socket's input.
   */
  private static HttpServletRequest request(final Socket socket, final String uri, final Map headers) throws IOException
  {
    final InputStream in = socket.getInputStream();
    final ServletInputStream stream = new ServletInputStream()
    {
      public int read() throws IOException { return in.read(); }
      public int read(byte[] b, int off, int len) throws IOException { return in.read(b, off, len); }
      public void close() throws IOException { in.close(); }
    };
    return (HttpServletRequest)Proxy.newProxyInstance(Station.class.getClassLoader(), new Class[] { HttpServletRequest.class }, new InvocationHandler()
    {
      public Object invoke(Object proxy, Method method, Object[] args)
      {
        String name = method.getName();
        // Repeated header lines keep only the last value in this stub; the servlet API's getHeader
        // returns the first. Any method not listed throws UnsupportedOperationException.
        if (name.equals("getHeader")) return headers.get(((String)args[0]).toLowerCase());
        if (name.equals("getRemoteHost")) return socket.getInetAddress().getHostAddress();
        if (name.equals("getRequestURI")) return uri;
        if (name.equals("getScheme")) return "http";
        if (name.equals("getInputStream")) return stream;
        throw new UnsupportedOperationException(name);
      }
    });
  }

  /**
   * The response as the module writes it: status and headers are kept until flushBuffer
   * writes them, then the output goes straight to the socket.
   */
  private static HttpServletResponse response(final OutputStream out)
  {
    final ServletOutputStream stream = new ServletOutputStream()
    {
      public void write(int b) throws IOException { out.write(b); }
      public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); }
      public void flush() throws IOException { out.flush(); }
      public void close() throws IOException { out.close(); }
    };
    return (HttpServletResponse)Proxy.newProxyInstance(Station.class.getClassLoader(), new Class[] { HttpServletResponse.class }, new InvocationHandler()
    {
      int status = 200;
      StringBuffer headers = new StringBuffer();

      public Object invoke(Object proxy, Method method, Object[] args) throws IOException
      {
        String name = method.getName();
        // setHeader appends in this stub, so a repeated name is sent twice, where the servlet API
        // replaces it. Body bytes reach the socket ahead of the head unless flushBuffer ran first;
        // a servlet container sends headers before any body.
        if (name.equals("setHeader")) headers.append(args[0]).append(": ").append(args[1]).append("\r\n");
        else if (name.equals("setStatus")) status = ((Integer)args[0]).intValue();
        else if (name.equals("flushBuffer")) writeHead(out, status, headers.toString());
        else if (name.equals("getOutputStream")) return stream;
        else throw new UnsupportedOperationException(name);
        return null;
      }
    });
  }

  /**
   * Listen on 127.0.0.1; port 0 takes a free port.
   */
  public Station(int port) throws IOException
  {
    server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    new Thread("Station")
    {
      public void run()
      {
        try
        {
          while (true)
          {
            final Socket socket = server.accept();
            new Thread("Station-request") { public void run() { serve(socket); } }.start();
          }
        }
        catch (IOException e) {} // the server socket is closed: the station has shut down
      }
    }.start();
  }
}
