package com.torlelin.uiautomator.test.screen;

import java.io.IOException;
import java.io.OutputStream;

public class WebSocketUtils
{
 public WebSocketUtils()
 {
 }

 /**
  * Value 0x81: FIN bit set with the text opcode, sent unmasked.
  */
 static final byte SINGLE_FRAME_UNMASKED_MESSAGE = -127;

 // FIN flag and opcode + length + data
 
 public static void writeTextFrame(String strText, OutputStream out) throws IOException
 {
  byte[] bStr =  strText.getBytes("UTF-8");
  writeFrame(bStr, out);
 }
 
 public static void writeFrame(byte[] message, OutputStream out) throws IOException
 {
  
  byte[] m;
  
  // Payloads over 65535 bytes use marker 127 and a 64-bit big-endian length.
  if (message.length > 65535)
  {
   m = new byte[message.length + 10];
   m[1] = 127;
   for (int i = 0; i < 8; i++)
   {
    m[2 + i] = (byte) ((((long) message.length) >>> (56 - 8 * i)) & 0xFF);
   }
  }
  // Longer payloads use marker 126 and a 16-bit big-endian length; for example 300 bytes gives
  // 126, 0x01, 0x2C.
  else if (message.length > 125)
  {
   m = new byte[message.length + 4];
   
   int messageLength = message.length;
   m[1] = 126;
   m[2] = (byte) ((messageLength >>> 8) & 0xFF);
   m[3] = (byte) ((messageLength) & 0xFF);
   
  }
  else
  {
   
   m = new byte[message.length + 2];
   int messageLength = message.length;
   m[1] = (byte) messageLength;
   // Clears the top bit, which is the mask flag; these frames are always sent unmasked.
   m[1] &= 127;
  }
  
  m[0] = SINGLE_FRAME_UNMASKED_MESSAGE;
  
  // The payload follows the 2-, 4- or 10-byte header.
  System.arraycopy(message, 0, m, (m.length - message.length), message.length);
  
  out.write(m);
  out.flush();
 }
}
