package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.radvision;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import vc.bjn.catalyst.listenerservice.data.codec.ByteArrayWriter;

/**
 * Three-character type code of a Scopia AT message: mode, family and sub type, in that order.
 */
public class MessageType {
  private final MessageMode mode;
  private final MessageFamily family;

  /**
   * Mode and family specific sub type. This is just an arbitrary character, which is interpreted
   * according to the message mode and family specified in this object.
   */
  private final char subType;

  /**
   * Constructs a new message type
   *
   * @param mode message mode, which specifies whether this object is a command, a response or an
   *        unsolicited notification
   * @param family message family, which corresponds to a feature/API group
   * @param subType mode and family specific sub type
   */
  public MessageType(MessageMode mode, MessageFamily family, char subType) {
    this.mode = mode;
    this.family = family;
    this.subType = subType;
  }

  /**
   * Returns the message mode, which specifies whether this object is a command, a response or an
   * unsolicited notification
   *
   * @return the message mode
   */
  public MessageMode getMode() {
    return mode;
  }

  /**
   * Returns the message family, which corresponds to a feature/API group
   *
   * @return the message family
   */
  public MessageFamily getFamily() {
    return family;
  }

  /**
   * Returns the mode and family specific sub type
   *
   * @return the sub type
   */
  public char getSubType() {
    return subType;
  }

  /**
   * Writes exactly three US-ASCII bytes, mode then family then sub type. ScopiaMessage.parse reads
   * them back in the same order, so the order must not change.
   */
  public byte[] serialize() {
    try (ByteArrayWriter writer =
        new ByteArrayWriter(ByteOrder.BIG_ENDIAN, StandardCharsets.US_ASCII)) {
      writer.writeChar(getMode().getSerializedForm());
      writer.writeChar(getFamily().getSerializedForm());
      writer.writeChar(getSubType());
      return writer.serialize();
    }
  }

  @Override
  public String toString() {
    return "MessageType [mode=" + mode + ", family=" + family + ", subType=" + subType + "]";
  }
}
