/*
 * Declares a message that can write itself to an output stream, plus a Frame view of a frame's
 * header bits, opcode, payload length and bytes.
 */
package com.tridium.websockets.niagara;

import java.io.IOException;
import java.io.OutputStream;

public interface WebSocketMessage
{
  
  public interface Frame
  {
    
    public boolean isFin();
    
    public boolean getRSV1();
    
    public boolean getRSV2();
    
    public boolean getRSV3();
    
    public boolean isMask();
    
    public byte getOpcode();
    
    public int getPayloadLength();
    
    public byte[] getBytes();
    
  }
  
  public void write(OutputStream out) throws IOException;
  
  
  
}
