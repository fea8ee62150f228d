/*
 * Models one Scopia message as a MessageType plus a data string, and converts it to and from its
 * framed wire form. That form is two 0xAA bytes, a big-endian int giving the body length, then an
 * ASCII body of "AT[", three type characters, the data and a CR. parse walks this frame and also
 * accepts a bare "OK\r" body. It marks the message as the empty OK, or, when more bytes follow,
 * parses the next frame in the same buffer into this same object. equals and hashCode ignore type
 * and data for OK messages, so the OK constant matches any parsed OK reply.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.radvision;

import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

import vc.bjn.catalyst.listenerservice.data.codec.ByteArrayParser;
import vc.bjn.catalyst.listenerservice.data.codec.ByteArrayWriter;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.exceptions.ParsingException;

public class ScopiaMessage {
  public static final ScopiaMessage OK;
  static {
    // The cast picks the MessageType constructor over the byte[] one; with no data arguments,
    // messageData stays null.
    OK = new ScopiaMessage((MessageType) null);
    OK.isEmptyOkMessage = true;
  };

  protected static final byte[] HEADER_PREFIX = {(byte) 0xAA, (byte) 0xAA};
  protected static final String BODY_PREFIX = "AT[";
  protected static final String BODY_SUFFIX = "\r";

  private static final String OK_MESSAGE = "OK\r";

  private static final ByteOrder BYTE_ORDER = ByteOrder.BIG_ENDIAN;
  private static final Charset CHARSET = StandardCharsets.US_ASCII;

  private boolean isEmptyOkMessage = false;
  private MessageType messageType;
  private String messageData;

  public ScopiaMessage(MessageType messageType, String... messageData) {
    this.messageType = messageType;
    // The pieces are concatenated with no separator, so ("1", "8", "6", "123") becomes "186123";
    // passing no pieces leaves the data null rather than empty.
    this.messageData = messageData.length > 0 ? StringUtils.join(messageData) : null;
  }

  public ScopiaMessage(byte[] messageBytes) throws ParsingException {
    try (ByteArrayParser parser = new ByteArrayParser(messageBytes, BYTE_ORDER, CHARSET)) {
      parse(parser);
    }
  }

  public MessageType getMessageType() {
    return messageType;
  }

  public String getMessageData() {
    return messageData;
  }

  public byte[] serialize() {
    try (ByteArrayWriter writer = new ByteArrayWriter(BYTE_ORDER, CHARSET)) {
      byte[] body;
      try (ByteArrayWriter bodyWriter = new ByteArrayWriter(BYTE_ORDER, CHARSET)) {
        bodyWriter.writeString(BODY_PREFIX);
        bodyWriter.writeBytes(messageType.serialize());
        bodyWriter.writeString(messageData);
        bodyWriter.writeString(BODY_SUFFIX);
        body = bodyWriter.serialize();
      }

      writer.writeBytes(HEADER_PREFIX);
      // The length counts only the body bytes, not the header prefix or the length field itself.
      writer.writeInt(body.length);
      writer.writeBytes(body);

      return writer.serialize();
    }
  }

  private void parse(ByteArrayParser parser) throws ParsingException {
    byte[] headerPrefix = parser.readBytes(HEADER_PREFIX.length);
    if (!Arrays.equals(headerPrefix, HEADER_PREFIX)) {
      throw new ParsingException("Scopia message header does not start with 0xAA 0xAA");
    }

    int bodyLength = parser.readInt();
    int bodyStartPosition = parser.getPosition();

    // OK_MESSAGE and BODY_PREFIX are both three characters long, so this single read is enough to
    // tell an OK reply from a command body.
    String bodyPrefix = parser.readString(BODY_PREFIX.length());
    if (OK_MESSAGE.equals(bodyPrefix)) {
      // Reaching the end of the buffer means a lone OK; otherwise the following frame overwrites
      // this object's type and data.
      if (parser.getPosition() == parser.getLength()) {
        isEmptyOkMessage = true;
      } else {
        // the OK is followed by another message in the same buffer
        parse(parser);
      }

    } else if (!BODY_PREFIX.equals(bodyPrefix)) {
      throw new ParsingException("Scopia message body does not start with " + BODY_PREFIX);

    } else {
      char mode = parser.readChar();
      char family = parser.readChar();
      char subType = parser.readChar();
      this.messageType =
          new MessageType(MessageMode.deserialize(mode), MessageFamily.deserialize(family), subType);

      // The data length is the body length minus what has been consumed since the body started and
      // minus the CR. For example, a 10-byte body leaves 10 - 6 - 1 = 3 data characters after
      // "AT[" and the three type characters.
      int messageDataLength =
          (bodyLength - (parser.getPosition() - bodyStartPosition) - BODY_SUFFIX.length());
      this.messageData = parser.readString(messageDataLength);

      String bodySuffix = parser.readString(BODY_SUFFIX.length());
      if (!BODY_SUFFIX.equals(bodySuffix)) {
        throw new ParsingException("Scopia message body does not end with 0x0D (CR, \\r), it "
            + "actually ends with " + bodySuffix);
      }
    }
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
    result = prime * result + (isEmptyOkMessage ? 1231 : 1237);
    // The data and type are left out for OK messages, so the hash stays consistent with equals.
    result = prime * result + (messageData == null || isEmptyOkMessage ? 0 : messageData.hashCode());
    result =
        prime * result + (messageType == null || isEmptyOkMessage ? 0 : messageType.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    ScopiaMessage other = (ScopiaMessage) obj;
    if (isEmptyOkMessage != other.isEmptyOkMessage)
      return false;
    // Two OK messages are equal no matter what type or data either of them carries.
    if (isEmptyOkMessage)
      return true;
    if (messageData == null) {
      if (other.messageData != null)
        return false;
    } else if (!messageData.equals(other.messageData))
      return false;
    if (messageType == null) {
      if (other.messageType != null)
        return false;
    } else if (!messageType.equals(other.messageType))
      return false;
    return true;
  }

  @Override
  public String toString() {
    return "ScopiaMessage [messageType=" + messageType + ", messageData=" + messageData + "]";
  }

}
