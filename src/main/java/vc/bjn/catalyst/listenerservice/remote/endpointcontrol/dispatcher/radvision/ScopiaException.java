package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.radvision;

/**
 * An error reply of a Scopia endpoint: its type has the error mode and names the family and sub
 * type of the command that failed.
 */
public class ScopiaException extends Exception {
  private static final long serialVersionUID = 1L;

  private final ScopiaMessage errorMessage;

  /**
   * Instances are made through create.
   */
  private ScopiaException(ScopiaMessage errorMessage) {
    super("Scopia error reply " + errorMessage);
    this.errorMessage = errorMessage;
  }

  /** True for a reply whose mode is {@link MessageMode#ERROR}; false for the empty OK. */
  public static boolean isErrorMessage(ScopiaMessage message) {
    // A message with no type counts as not an error.
    return message.getMessageType() != null
        && message.getMessageType().getMode() == MessageMode.ERROR;
  }

  public static ScopiaException create(ScopiaMessage errorMessage) {
    return new ScopiaException(errorMessage);
  }

  public MessageFamily getRequestMessageFamily() {
    // Assumes the message has a type, as any message that passed isErrorMessage does.
    return errorMessage.getMessageType().getFamily();
  }

  public char getRequestSubType() {
    return errorMessage.getMessageType().getSubType();
  }

  public ScopiaMessage getErrorMessage() {
    return errorMessage;
  }
}
