package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.radvision;

/**
 * The Scopia AT commands this dispatcher sends, grouped by message family. Replies carry the same
 * family and sub type with the mode of a response (or of an error).
 */
public final class MessageTypes {
  /**
   * Holds constants only and is never instantiated.
   */
  private MessageTypes() {}

  public static final class Initialization {
    /**
     * Sub type letters repeat across families ('S' appears in three), so a type is identified only
     * by family and sub type together.
     */
    public static final MessageType INIT_PROTOCOL = command(MessageFamily.INITIALIZATION, 'I');
    public static final MessageType END_PROTOCOL = command(MessageFamily.INITIALIZATION, 'E');
  }

  public static final class CallControl {
    /**
     * For example, this is mode C, family C, sub type S; its reply has mode R.
     */
    public static final MessageType GET_CONNECTION_STATUS = command(MessageFamily.CALL_CONTROL, 'S');
    public static final MessageType MAKE_A_CALL = command(MessageFamily.CALL_CONTROL, 'D');
    public static final MessageType DISCONNECT_A_CALL = command(MessageFamily.CALL_CONTROL, 'H');
  }

  public static final class ControlAndIndication {
    public static final MessageType GET_MUTE = command(MessageFamily.CONTROL_AND_INDICATION, 'G');
    public static final MessageType SET_MUTE = command(MessageFamily.CONTROL_AND_INDICATION, 'S');
  }

  public static final class RemoteAccessConfiguration {
    public static final MessageType SET_SCOPIA_MANAGEMENT_CONFIGURATION =
        command(MessageFamily.REMOTE_ACCESS_CONFIGURATION, 'S');
  }

  private static MessageType command(MessageFamily family, char subType) {
    return new MessageType(MessageMode.COMMAND, family, subType);
  }
}
