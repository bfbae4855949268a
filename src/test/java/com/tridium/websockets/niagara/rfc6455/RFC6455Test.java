/*
 * Checks RFC6455 frame encoding and decoding, how a message splits into frames, the handshake
 * accept value, close payloads, and that a failed close still ends the connection. Frames are
 * built with the RFC6455Frame constructor, turned into wire bytes with getBytes and read back with
 * parse, so each round trip covers both directions.
 */
package com.tridium.websockets.niagara.rfc6455;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tridium.websockets.ByteUtil;
import com.tridium.websockets.WebSocketCloseReason;
import com.tridium.websockets.WebSocketContext;
import com.tridium.websockets.WebSocketState;
import com.tridium.websockets.niagara.ClientWebSocketContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.baja.net.HttpConnection;

import org.junit.Test;

public class RFC6455Test
{
  @Test
  public void maskedClientFrameParsesToItsPayload() throws Exception
  {
    // The masked "Hello" of RFC6455 5.7
    byte[] wire = { (byte)0x81, (byte)0x85, 0x37, (byte)0xfa, 0x21, 0x3d, 0x7f, (byte)0x9f, 0x4d, 0x51, 0x58 };
    RFC6455Frame frame = RFC6455Frame.parse(new ByteArrayInputStream(wire));
    assertTrue(frame.isFin());
    assertTrue(frame.isMask());
    assertEquals(1, frame.getOpcode());
    assertEquals("Hello", ByteUtil.toUTF8String(frame.getPayload()));
    // getBytes masks the stored unmasked payload again with the parsed key, which gives back the
    // exact wire bytes.
    assertArrayEquals(wire, frame.getBytes());
  }

  @Test
  public void extendedLengthsRoundTrip() throws Exception
  {
    // 126 is the smallest length that needs the 16-bit extended length, and 65536 is one past
    // 0xFFFF, so it needs the 64-bit form.
    int[] lengths = { 126, 65536 };
    for (int i = 0; i < lengths.length; i++)
    {
      byte[] payload = new byte[lengths[i]];
      // A nonzero last byte makes a dropped or shifted final byte fail the payload comparison.
      payload[payload.length - 1] = 7;
      byte[] wire = new RFC6455Frame((byte)8, (byte)2, null, payload).getBytes();
      // With no mask key the mask bit is clear, so the second byte holds only the length marker,
      // 126 or 127, and both are positive as a byte.
      assertEquals(lengths[i] == 126 ? 126 : 127, wire[1]);
      RFC6455Frame frame = RFC6455Frame.parse(new ByteArrayInputStream(wire));
      assertEquals(lengths[i], frame.getPayloadLength());
      assertArrayEquals(payload, frame.getPayload());
    }
  }

  @Test
  public void messageSplitsAtMaxPayloadSize() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new RFC6455Message((byte)8, (byte)1, new byte[2500], 0, 2500).write(out);
    InputStream in = new ByteArrayInputStream(out.toByteArray());
    // Each row is FIN, opcode and payload length: 2500 bytes become 1024, 1024 and 452, only the
    // first frame keeps the text opcode, and only the last sets FIN.
    int[][] expected = { { 0, 1, 1024 }, { 0, 0, 1024 }, { 1, 0, 452 } };
    for (int i = 0; i < expected.length; i++)
    {
      RFC6455Frame frame = RFC6455Frame.parse(in);
      assertEquals(expected[i][0] == 1, frame.isFin());
      assertEquals(expected[i][1], frame.getOpcode());
      assertEquals(expected[i][2], frame.getPayloadLength());
    }
    // Nothing follows the third frame, so exactly three frames were written.
    assertEquals(-1, in.read());
  }

  @Test
  public void acceptAnswersTheKey() throws Exception
  {
    assertEquals("s3pPLMBiTxaQ9kYGzzhZRbK+xOo=", RFC6455WebSocket.getAccept("dGhlIHNhbXBsZSBub25jZQ=="));
  }

  @Test
  public void closeFrameBytesCarryTheCodeAndAtMost123MessageBytes()
  {
    byte[] payload = RFC6455WebSocket.createCloseFrameBytes(1001, ByteUtil.getUTF8Bytes("bye"));
    // 1001 is 0x03E9, written big-endian ahead of the message bytes.
    assertArrayEquals(new byte[] { 0x03, (byte)0xe9, 'b', 'y', 'e' }, payload);
    // Two code bytes plus 123 message bytes make 125 bytes, the largest control payload.
    assertEquals(125, RFC6455WebSocket.createCloseFrameBytes(1000, new byte[123]).length);
    try
    {
      RFC6455WebSocket.createCloseFrameBytes(1000, new byte[124]);
      fail("a 124-byte message was taken");
    }
    catch (IllegalArgumentException e) {}
  }

  @Test
  public void closeWhoseFrameCannotBeSentStillEndsTheConnection() throws Exception
  {
    // Port 0 takes any free loopback port; the test never calls accept.
    ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    HttpConnection conn = new HttpConnection("ws://127.0.0.1:" + server.getLocalPort() + "/");
    final ClientWebSocketContext cx = new ClientWebSocketContext(conn)
    {
      // The peer is gone: writes fail, closing still ends the socket
      public OutputStream getOutputStream() throws IOException
      {
        // Only write(byte[]) throws, so the close frame fails while other stream calls pass
        // through.
        return new FilterOutputStream(super.getOutputStream()) { public void write(byte[] b) throws IOException { throw new IOException("peer gone"); } };
      }
    };
    // The socket is taken before closing so its closed state can be checked afterwards.
    Socket socket = conn.getSocket();
    RFC6455WebSocket ws = new RFC6455WebSocket()
    {
      public String getKey() { return "client"; }
      public WebSocketContext getContext() { return cx; }
      public void doHandshake() {}
    };
    ws.handshake();
    try
    {
      ws.close(WebSocketCloseReason.NORMAL, null);
      fail("the close frame was sent");
    }
    catch (IOException e) {}
    // Even though close threw, the state still reaches CLOSED.
    assertEquals(WebSocketState.CLOSED, ws.getState());
    assertTrue(socket.isClosed());
    server.close();
  }
}
