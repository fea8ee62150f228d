package vc.bjn.catalyst.listenerservice.config;

/**
 * One HTTP(S) port the server listens on. {@link HttpServerConfig} adds a listener for every bean
 * of this type.
 */
public class HttpListenerSettings {

  /**
   * All fields are final, so one instance can be shared freely.
   */
  private final String name;
  private final String host;
  private final int port;
  private final boolean secure;

  /**
   * @param name the listener's name, as Grizzly shows it
   * @param host the address to bind, e.g. "0.0.0.0" for every interface
   * @param port the port to bind
   * @param secure true for TLS, false for plain HTTP
   */
  public HttpListenerSettings(final String name, final String host, final int port, final boolean secure) {
    // Values are stored as given, with no checks; a null host or an out-of-range port is not
    // caught here.
    this.name = name;
    this.host = host;
    this.port = port;
    this.secure = secure;
  }

  public String getName() {
    return name;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public boolean isSecure() {
    return secure;
  }
}
