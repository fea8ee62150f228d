/*
 * Maps each Scopia message family to its one-character code and back; deserialize scans all values
 * and throws ParsingException for a character no family uses.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.radvision;

import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.exceptions.ParsingException;

/**
 * Second character of a Scopia AT message type: the feature group the message belongs to.
 */
public enum MessageFamily {
  INITIALIZATION('I'), CALL_CONTROL('C'), CONTROL_AND_INDICATION('M'), REMOTE_ACCESS_CONFIGURATION('R');

  private final char serializedForm;

  MessageFamily(char serializedForm) {
    this.serializedForm = serializedForm;
  }

  public char getSerializedForm() {
    return serializedForm;
  }

  /**
   * Linear search over the four constants; for example 'C' gives CALL_CONTROL, while 'X' matches
   * none and throws.
   */
  public static MessageFamily deserialize(char serializedForm) throws ParsingException {
    for (MessageFamily family : values()) {
      if (family.serializedForm == serializedForm) {
        return family;
      }
    }
    throw new ParsingException("Unknown Scopia message family " + serializedForm);
  }
}
