package station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tridium.websockets.ByteUtil;
import com.tridium.websockets.WebSocketCloseReason;
import com.tridium.websockets.WebSocketState;
import com.tridium.websockets.niagara.ClientWebSocketContext;
import com.tridium.websockets.niagara.rfc6455.RFC6455Frame;
import com.tridium.websockets.router.SocketRegistration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.baja.net.HttpConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each job of the module, run through the stand-in station with a real client.
 */
public class StationTest
{
  static final String UPGRADE = "Connection: Upgrade\r\nUpgrade: websocket\r\nSec-WebSocket-Version: 13\r\n";
  static final String KEY = "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n";
  static final byte[] MASK = { 1, 2, 3, 4 };

  Station station;
  BlockingQueue events = new LinkedBlockingQueue();

  @Before
  public void start() throws IOException { station = new Station(0); }

  @After
  public void stop() { station.command("shutdown"); }

  @Test
  public void subscribedPathsGetTheirEventsOnly() throws Exception
  {
    WebSocket ws = connect("/route");
    ws.sendText("not json", true).join();
    ws.sendText("{\"action\":\"subscribe\",\"path\":\"p1 p2\"}", true).join();
    subscribers("p2");
    assertEquals(1, station.factory.getActiveSockets());
    station.command("fire p1 {\"n\":1}");
    station.command("fire p3 {\"n\":3}");
    station.command("fire p2 {\"n\":2}");
    assertEquals("{\"path\":\"p1\",\"data\":{\"n\":1}}", next());
    assertEquals("{\"path\":\"p2\",\"data\":{\"n\":2}}", next());
  }

  @Test
  public void largeEventArrivesWhole() throws Exception
  {
    WebSocket ws = connect("/large");
    ws.sendText("{\"action\":\"subscribe\",\"path\":\"big\"}", true).join();
    subscribers("big");
    StringBuffer text = new StringBuffer();
    while (text.length() < 2500) text.append("0123456789");
    station.command("fire big {\"text\":\"" + text + "\"}");
    assertEquals("{\"path\":\"big\",\"data\":{\"text\":\"" + text + "\"}}", next());
  }

  @Test
  public void fragmentedMaskedMessageIsJoined() throws Exception
  {
    Socket s = open();
    assertTrue(request(s.getInputStream(), s.getOutputStream(), "/fragments", UPGRADE + KEY).startsWith("HTTP/1.1 101"));
    byte[] subscribe = ByteUtil.getUTF8Bytes("{\"action\":\"subscribe\",\"path\":\"frag\"}");
    byte[] first = new byte[10];
    byte[] rest = new byte[subscribe.length - 10];
    System.arraycopy(subscribe, 0, first, 0, 10);
    System.arraycopy(subscribe, 10, rest, 0, rest.length);
    s.getOutputStream().write(new RFC6455Frame((byte)0, (byte)1, MASK, first).getBytes());
    s.getOutputStream().write(new RFC6455Frame((byte)8, (byte)9, MASK, ByteUtil.getUTF8Bytes("ping")).getBytes());
    s.getOutputStream().write(new RFC6455Frame((byte)8, (byte)10, MASK, ByteUtil.getUTF8Bytes("pong")).getBytes());
    s.getOutputStream().write(new RFC6455Frame((byte)8, (byte)0, MASK, rest).getBytes());
    subscribers("frag");
    RFC6455Frame frame = RFC6455Frame.parse(s.getInputStream());
    assertEquals(10, frame.getOpcode());
    assertEquals("ping", ByteUtil.toUTF8String(frame.getPayload()));
    station.command("fire frag {}");
    frame = RFC6455Frame.parse(s.getInputStream());
    assertFalse(frame.isMask());
    assertEquals("{\"path\":\"frag\",\"data\":{}}", ByteUtil.toUTF8String(frame.getPayload()));
    s.close();
  }

  @Test
  public void hybi00HandshakeTextAndClose() throws Exception
  {
    Socket s = open();
    InputStream in = s.getInputStream();
    OutputStream out = s.getOutputStream();
    out.write(("GET /demo HTTP/1.1\r\nHost: example.com\r\nConnection: Upgrade\r\nUpgrade: WebSocket\r\n"
      + "Sec-WebSocket-Key1: 4 @1  46546xW%0l 1 5\r\nSec-WebSocket-Key2: 12998 5 Y3 1  .P00\r\n"
      + "Origin: http://example.com\r\n\r\n^n:ds[4U").getBytes("ISO-8859-1"));
    assertTrue(readHead(in).startsWith("HTTP/1.1 101"));
    assertEquals("8jKS'y:G*Co,Wxa-", new String(in.readNBytes(16), "ISO-8859-1"));
    out.write(0);
    out.write(ByteUtil.getUTF8Bytes("{\"action\":\"subscribe\",\"path\":\"old\"}"));
    out.write(0xFF);
    subscribers("old");
    station.command("fire old {}");
    byte[] event = ByteUtil.getUTF8Bytes("{\"path\":\"old\",\"data\":{}}");
    assertEquals(0, in.read());
    assertEquals(ByteUtil.toUTF8String(event), ByteUtil.toUTF8String(in.readNBytes(event.length)));
    assertEquals(0xFF, in.read());
    out.write(new byte[] { (byte)0xFF, 0 });
    assertEquals(0xFF, in.read());
    assertEquals(0, in.read());
    assertEquals(-1, in.read());
  }

  @Test
  public void clientCloseIsAnsweredAndCounted() throws Exception
  {
    WebSocket ws = connect("/bye");
    await(1);
    ws.sendClose(WebSocket.NORMAL_CLOSURE, "bye").join();
    assertEquals("1000 Client closed socket", next());
    await(0);
  }

  @Test
  public void hostCloseEndsTheConnection() throws Exception
  {
    Socket s = open();
    request(s.getInputStream(), s.getOutputStream(), "/host", UPGRADE + KEY);
    s.getOutputStream().write(new RFC6455Frame((byte)8, (byte)1, MASK, ByteUtil.getUTF8Bytes("{\"action\":\"subscribe\",\"path\":\"h\"}")).getBytes());
    com.tridium.websockets.WebSocket ws = (com.tridium.websockets.WebSocket)subscribers("h").iterator().next();
    ws.send(new byte[0]);
    RFC6455Frame frame = RFC6455Frame.parse(s.getInputStream());
    assertEquals(1, frame.getOpcode());
    assertEquals(0, frame.getPayloadLength());
    ws.close(WebSocketCloseReason.POLICY_VIOLATION, ByteUtil.getUTF8Bytes("done"));
    assertEquals(WebSocketState.CLOSED, ws.getState());
    frame = RFC6455Frame.parse(s.getInputStream());
    assertEquals(8, frame.getOpcode());
    assertEquals("\u0003\u00f0done", new String(frame.getPayload(), "ISO-8859-1"));
    assertEquals(-1, s.getInputStream().read());
  }

  @Test
  public void shutdownClosesEveryClient() throws Exception
  {
    connect("/a");
    await(1);
    assertFalse(station.command("shutdown"));
    assertEquals("1001 Station is shutting down", next());
  }

  @Test
  public void refusalsGetAnHttpError() throws Exception
  {
    assertEquals("HTTP/1.1 400 Bad Request", request("/none", ""));
    assertEquals("HTTP/1.1 400 Bad Request", request("/nokey", UPGRADE));
    station.factory.setMaxActiveSockets(1);
    connect("/one");
    await(1);
    assertEquals("HTTP/1.1 503 Service Unavailable", request("/two", UPGRADE + KEY));
  }

  @Test
  public void spyListsOpenSockets() throws Exception
  {
    connect("/spied/on");
    await(1);
    Socket s = open();
    assertEquals("HTTP/1.1 200 OK", request(s.getInputStream(), s.getOutputStream(), "/spy/websockets", ""));
    String page = new String(s.getInputStream().readAllBytes(), "UTF-8");
    assertTrue(page, page.contains("<tr><td>/spied/on</td><td>127.0.0.1</td><td>http</td><td>"
      + System.getProperty("user.name") + "</td><td>RFC6455ServerWebSocket</td></tr>"));
  }

  @Test
  public void clientContextWrapsTheConnection() throws Exception
  {
    HttpConnection conn = new HttpConnection("ws://127.0.0.1:" + station.getPort() + "/client");
    ClientWebSocketContext cx = new ClientWebSocketContext(conn);
    assertEquals("ws", cx.getScheme());
    assertEquals("ws://127.0.0.1:" + station.getPort() + "/client", cx.getRequestURI());
    assertTrue(request(cx.getInputStream(), cx.getOutputStream(), "/client", UPGRADE + KEY).startsWith("HTTP/1.1 101"));
    conn.close();
    try
    {
      cx.getInputStream();
      fail("streams of a closed connection");
    }
    catch (IOException e)
    {
      assertEquals("Connection closed", e.getMessage());
    }
  }

  /** Open a JDK client whose whole messages, and close code and reason, go to events. */
  WebSocket connect(String path) throws Exception
  {
    return HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + station.getPort() + path), new WebSocket.Listener()
    {
      StringBuffer text = new StringBuffer();

      public CompletionStage onText(WebSocket ws, CharSequence data, boolean last)
      {
        text.append(data);
        if (last)
        {
          events.add(text.toString());
          text.setLength(0);
        }
        ws.request(1);
        return null;
      }

      public CompletionStage onClose(WebSocket ws, int code, String reason)
      {
        events.add(code + " " + reason);
        return null;
      }
    }).get(5, TimeUnit.SECONDS);
  }

  String next() throws InterruptedException
  {
    Object event = events.poll(5, TimeUnit.SECONDS);
    assertTrue("no event came", event != null);
    return (String)event;
  }

  /** Write a GET with the headers, then read the response head; returns its status line. */
  static String request(InputStream in, OutputStream out, String path, String headers) throws IOException
  {
    out.write(("GET " + path + " HTTP/1.1\r\n" + headers + "\r\n").getBytes("ISO-8859-1"));
    return readHead(in);
  }

  static String readHead(InputStream in) throws IOException
  {
    StringBuffer head = new StringBuffer();
    while (head.indexOf("\r\n\r\n") < 0)
    {
      int b = in.read();
      if (b < 0) break;
      head.append((char)b);
    }
    return head.substring(0, head.indexOf("\r\n"));
  }

  /** A raw connection to the station whose reads give up after five seconds. */
  Socket open() throws IOException
  {
    Socket s = new Socket("127.0.0.1", station.getPort());
    s.setSoTimeout(5000);
    return s;
  }

  String request(String path, String headers) throws IOException
  {
    Socket s = open();
    String status = request(s.getInputStream(), s.getOutputStream(), path, headers);
    s.close();
    return status;
  }

  /** Wait until the station counts this many active sockets. */
  void await(int active) throws InterruptedException
  {
    for (int i = 0; i < 50 && station.factory.getActiveSockets() != active; i++) Thread.sleep(100);
    assertEquals(active, station.factory.getActiveSockets());
  }

  /** Wait until a socket is subscribed on the path, and return the path's sockets. */
  Set subscribers(String path) throws InterruptedException
  {
    for (int i = 0; i < 50; i++)
    {
      try
      {
        Collection regs = station.router.getRegistrationsMatching(path);
        for (Iterator it = regs.iterator(); it.hasNext(); )
        {
          Set sockets = ((SocketRegistration)it.next()).getRegisteredSockets();
          if (!sockets.isEmpty()) return sockets;
        }
      }
      catch (ConcurrentModificationException e) {} // the receiver thread is registering right now
      Thread.sleep(100);
    }
    fail("nobody subscribed on " + path);
    return null;
  }
}
