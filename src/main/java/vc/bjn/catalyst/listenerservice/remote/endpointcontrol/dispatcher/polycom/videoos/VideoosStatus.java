package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.videoos;

/**
 * Outcomes a VideoOS device reports through the HTTP status of its replies.
 */
public enum VideoosStatus {
  SUCCESS(200),
  FAILED_BAD_REQUEST(400);

  private final int httpStatusCode;

  VideoosStatus(int httpStatusCode) {
    this.httpStatusCode = httpStatusCode;
  }

  /**
   * The status for an HTTP status code, or null if the code has none.
   */
  public static VideoosStatus fromHttpStatusCode(int httpStatusCode) {
    // Any other code, e.g. 500, gives null, which callers must handle.
    for (VideoosStatus status : values()) {
      if (status.httpStatusCode == httpStatusCode) {
        return status;
      }
    }
    return null;
  }
}
