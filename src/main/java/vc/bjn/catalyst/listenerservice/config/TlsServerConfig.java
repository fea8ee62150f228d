/*
 * Builds the SSLContext bean that HttpServerConfig uses for its TLS listeners from a classpath
 * keystore, with the key password computed by Enigmafy.undo.
 */
package vc.bjn.catalyst.listenerservice.config;

import com.google.common.io.Resources;

import java.io.IOException;

import javax.net.ssl.SSLContext;

import org.glassfish.grizzly.ssl.SSLContextConfigurator;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

import vc.bjn.catalyst.crypto.Enigmafy;

@Configuration
@Profile({"default", "setup", "codereceive", "no-config"})
public class TlsServerConfig {

  // Looked up on the classpath; Guava's Resources.getResource throws IllegalArgumentException if
  // it is absent.
  private static final String KEYSTORE_FILENAME = "tls-server.jks";

  private static final String MYSTERY =
      "WidFZVpvATAtJB1EJggaDkQmMRcGIzxRLjIpan5ed1JwM0YtKnBTZx1ULEpFImRsa0VMP3VeNC9ZV0QcFgUrMg==";

  @Bean
  public SSLContext createSslContext() throws IOException {
    final SSLContextConfigurator sslContextConfigurator = new SSLContextConfigurator();
    // Reads the whole keystore into memory rather than keeping a file path.
    sslContextConfigurator.setKeyStoreBytes(Resources.asByteSource(Resources.getResource(KEYSTORE_FILENAME)).read());
    sslContextConfigurator.setKeyPass(Enigmafy.undo(MYSTERY));
    // Fixes the context protocol; the protocol list actually enabled on listeners is set
    // separately in HttpServerConfig.
    sslContextConfigurator.setSecurityProtocol("TLSv1.2");

    return sslContextConfigurator.createSSLContext();
  }
}
