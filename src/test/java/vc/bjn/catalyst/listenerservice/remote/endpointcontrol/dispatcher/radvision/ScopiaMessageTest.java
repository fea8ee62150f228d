/*
 * Checks how ScopiaMessage builds and parses its byte frames, using byte arrays built by the bytes
 * helper. Each frame shown here is two 0xAA bytes, then a four-byte body length, then the body.
 * Reading takes a frame from a buffer that holds two frames, and a frame shorter than its stated
 * length must throw ParsingException.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.radvision;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.exceptions.ParsingException;

/**
 * Scopia message framing, written and read.
 */
class ScopiaMessageTest {

  /**
   * Narrows each int to a byte so frames can be written as readable lists: 0xAA (170) becomes the
   * byte -86, and char literals widen to ints on the way in.
   */
  private static byte[] bytes(int... values) {
    byte[] bytes = new byte[values.length];
    for (int i = 0; i < values.length; i++) {
      bytes[i] = (byte) values[i];
    }
    return bytes;
  }

  @Test
  void aCommandIsFramedWithItsBodyLength() {
    byte[] frame = new ScopiaMessage(MessageTypes.Initialization.INIT_PROTOCOL, "F").serialize();
    // The body 'A','T','[','C','I','I','F','\r' is 8 bytes, so the length bytes are 0,0,0,8, with
    // the count in the last of the four.
    assertArrayEquals(bytes(0xAA, 0xAA, 0, 0, 0, 8, 'A', 'T', '[', 'C', 'I', 'I', 'F', '\r'), frame);
  }

  @Test
  void aReplyAfterAnOkInTheSameBufferIsRead() throws Exception {
    // The first frame has length 3 ("OK\r"), and the second has length 10, the ten bytes 'A'
    // through '\r'. The parsed type and data must come from the second frame.
    ScopiaMessage reply = new ScopiaMessage(bytes(0xAA, 0xAA, 0, 0, 0, 3, 'O', 'K', '\r',
        0xAA, 0xAA, 0, 0, 0, 10, 'A', 'T', '[', 'R', 'C', 'S', '5', '0', '2', '\r'));
    assertEquals(MessageMode.RESPONSE, reply.getMessageType().getMode());
    assertEquals(MessageFamily.CALL_CONTROL, reply.getMessageType().getFamily());
    assertEquals('S', reply.getMessageType().getSubType());
    assertEquals("502", reply.getMessageData());
  }

  @Test
  void aTruncatedReplyIsAParsingError() {
    // The length says 10, but only 7 body bytes follow, so the parse must fail and not return a
    // partial message.
    assertThrows(ParsingException.class,
        () -> new ScopiaMessage(bytes(0xAA, 0xAA, 0, 0, 0, 10, 'A', 'T', '[', 'R', 'C', 'S', '5')));
  }
}
