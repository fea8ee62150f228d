package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.trio;

/**
 * The status codes a Trio puts in the "Status" field of its replies. Each failure also has a
 * "fake" HTTP status (4xx, never 401 or 403) that {@link TrioErrorInterceptor} gives the reply,
 * so that it surfaces as a client error that still names the Trio code.
 */
public enum TrioStatus {
  /**
   * Each entry is a Trio code and its fake HTTP code. The 4xxx failures map to 460 plus the last
   * digits, e.g. 4003 gives 463. Fake codes must stay distinct for fromFakeHttpStatusCode.
   */
  SUCCESS(2000, 200),
  INVALID_INPUT(4000, 460),
  BUSY(4001, 461),
  OPERATION_NOT_ALLOWED(4003, 463),
  CALL_DOES_NOT_EXIST(4007, 467),
  FAILED(5000, 470),
  UNKNOWN(-1, 499);

  private final int trioErrorCode;
  private final int fakeHttpStatusCode;

  TrioStatus(int trioErrorCode, int fakeHttpStatusCode) {
    this.trioErrorCode = trioErrorCode;
    this.fakeHttpStatusCode = fakeHttpStatusCode;
  }

  public int getFakeHttpStatusCode() {
    return fakeHttpStatusCode;
  }

  /**
   * The status for a Trio code; a code this enum does not know gives UNKNOWN.
   */
  public static TrioStatus fromTrioErrorCode(int trioErrorCode) {
    for (TrioStatus status : values()) {
      if (status.trioErrorCode == trioErrorCode) {
        return status;
      }
    }
    // Any code not listed, e.g. 4002, falls through to UNKNOWN.
    return UNKNOWN;
  }

  /**
   * The status whose fake HTTP status this is, or null for any other HTTP status.
   */
  public static TrioStatus fromFakeHttpStatusCode(int httpStatusCode) {
    // HTTP 200 maps back to SUCCESS.
    for (TrioStatus status : values()) {
      if (status.fakeHttpStatusCode == httpStatusCode) {
        return status;
      }
    }
    return null;
  }
}
