package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.radvision;

import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.exceptions.ParsingException;

/**
 * First character of a Scopia AT message type: whether the message is a command, the response to
 * one, an unsolicited notification, or an error reply to a command.
 */
public enum MessageMode {
  /**
   * Each letter must be distinct, since deserialize returns the first match; 'E' gives ERROR.
   */
  COMMAND('C'), RESPONSE('R'), UNSOLICITED_NOTIFICATION('N'), ERROR('E');

  private final char serializedForm;

  MessageMode(char serializedForm) {
    this.serializedForm = serializedForm;
  }

  public char getSerializedForm() {
    return serializedForm;
  }

  /**
   * An unknown letter throws rather than returning null.
   */
  public static MessageMode deserialize(char serializedForm) throws ParsingException {
    for (MessageMode mode : values()) {
      if (mode.serializedForm == serializedForm) {
        return mode;
      }
    }
    throw new ParsingException("Unknown Scopia message mode " + serializedForm);
  }
}
