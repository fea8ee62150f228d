/*
 * Builds and starts the Grizzly HttpServer bean. The server's TLS settings come from the injected
 * SSLContext, and it registers every HttpHandlerBean, an optional wire-logging probe and a
 * classpath handler for /js before starting. It then opens one NetworkListener for each
 * HttpListenerSettings and records in successfulListeningPorts each port whose listener came up.
 * getSuccessfulListeningPorts exposes that set read-only. Because switchUser takes the HttpServer
 * as a parameter, Spring runs it only after httpServer has returned, which is after every bind
 * attempt.
 */
package vc.bjn.catalyst.listenerservice.config;

import java.io.IOException;
import java.net.BindException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.glassfish.grizzly.http.HttpProbe;
import org.glassfish.grizzly.http.server.AddOn;
import org.glassfish.grizzly.http.server.CLStaticHttpHandler;
import org.glassfish.grizzly.http.server.HttpHandlerRegistration;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.grizzly.http.server.ServerConfiguration;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.listenerservice.logging.Slf4jGrizzlyHttpWireProbe;
import vc.bjn.catalyst.listenerservice.remote.http.handlers.HttpHandlerBean;
import vc.bjn.catalyst.listenerservice.service.userswitcher.UserSwitcherException;
import vc.bjn.catalyst.listenerservice.service.userswitcher.UserSwitcherService;

@Configuration
@Profile({"default", "setup", "codereceive", "no-config"})
public class HttpServerConfig {

  private static final Logger LOGGER = LoggerFactory.getLogger(HttpServerConfig.class);

  // When true, TLSv1 is added ahead of TLSv1.2 in the enabled protocol list built in httpServer.
  @Value("${security.server.TLSv1:false}")
  private boolean enableTLSv1;

  @Value("${security.server.TLSv1.1:false}")
  private boolean enableTLSv1_1;

  // Null, not empty, when no AddOn beans exist, which is why httpServer checks for null before
  // looping.
  @Autowired(required = false)
  private List<AddOn> httpAddOns;

  // Null when no HttpHandlerBean exists; each handler is mapped under its own getMapping()
  // pattern.
  @Autowired(required = false)
  private List<HttpHandlerBean> httpHandlers;

  @Autowired
  private UserSwitcherService userSwitcherService;

  @Autowired
  private SSLContext sslContext;

  // Written only by httpServer; as a set, a port listed twice in the settings counts once.
  private final Set<Integer> successfulListeningPorts = new HashSet<>();

  // Spring calls shutdown on context close; settingsList holds every HttpListenerSettings bean,
  // one listener per entry.
  @Bean(destroyMethod = "shutdown")
  public HttpServer httpServer(List<HttpListenerSettings> settingsList) throws IOException {
    final HttpServer server = new HttpServer();
    final ServerConfiguration config = server.getServerConfiguration();

    config.setName("Web Request Service");

    config.setSessionTimeoutSeconds(10);

    // Server mode with client certificates neither required nor requested; this single
    // configurator is shared by every listener below.
    final SSLEngineConfigurator sslEngineConfigurator = new SSLEngineConfigurator(sslContext, false, false, false);
    final ArrayList<String> enabledProtocols = new ArrayList<>();
    if (enableTLSv1) { // TLSv1 is disabled by default
      enabledProtocols.add("TLSv1");
    }
    if (enableTLSv1_1) { // TLSv1.1 is disabled by default
      enabledProtocols.add("TLSv1.1");
    }
    // TLSv1.2 is always enabled; with both flags true the list is TLSv1, TLSv1.1, TLSv1.2, and by
    // default it is TLSv1.2 alone.
    enabledProtocols.add("TLSv1.2");
    sslEngineConfigurator.setEnabledProtocols(enabledProtocols.toArray(new String[0]));

    if (httpHandlers != null) {
      for (final HttpHandlerBean httpHandler : httpHandlers) {
        config.addHttpHandler(httpHandler, HttpHandlerRegistration.builder().contextPath("").urlPattern(httpHandler.getMapping()).build());
        LOGGER.trace("registered HTTP handler {}", httpHandler.getClass().getSimpleName());
      }
    }

    // Traffic logging
    if (Slf4jGrizzlyHttpWireProbe.isEnabled()) {
      // Checked once here, so the probe is attached only if logging was enabled when the bean was
      // created.
      config.getMonitoringConfig().getHttpConfig().addProbes(new Slf4jGrizzlyHttpWireProbe());
    }

    // Resources
    server.getServerConfiguration().addHttpHandler(
        new CLStaticHttpHandler(HttpServer.class.getClassLoader(), "web/js/"),
        "/js");

    // The server is started before any listener is added, so addListener attempts to start each
    // listener immediately, and isStarted is checked after it.
    server.start();

    for (final HttpListenerSettings settings : settingsList) {
      final int desiredListeningPort = settings.getPort();

      // Obtained through the package-private factory so the listener instance can be replaced.
      final NetworkListener networkListener = createNetworkListener(desiredListeningPort, settings.getHost(), settings.getName());

      networkListener.setSecure(settings.isSecure());
      networkListener.setChunkingEnabled(false);
      networkListener.setSSLEngineConfig(sslEngineConfigurator);
      // Transaction and upload timeouts are 10 seconds; the server socket SO_TIMEOUT takes
      // milliseconds, so 10 * 1000 is also 10 seconds.
      networkListener.setTransactionTimeout(10);

      networkListener.setUploadTimeout(10);
      networkListener.getTransport().setServerSocketSoTimeout(10 * 1000);

      // Every add-on is registered on every listener.
      if (httpAddOns != null) {
        for (final AddOn addOn : httpAddOns) {
          networkListener.registerAddOn(addOn);
        }
      }

      server.addListener(networkListener);

      // A listener that is not started after addListener is retried once with start(). Only the
      // retry's exception tells bind conflicts apart from permission errors. A listener that
      // succeeds on the retry is added to successfulListeningPorts too.
      if (!networkListener.isStarted()) {
        LOGGER.warn("Pseudo Exchange Web Services are unable to listen on port {}.", desiredListeningPort);
        LOGGER.warn("Relay may not be able to push scheduled meetings to Polycom endpoints.");
        if (desiredListeningPort == 443) {
          LOGGER.warn("Specifically, Polycom RealPresence Group series endpoints require port 443 for calendar synchronization.");
        }
        try {
          networkListener.start();
          successfulListeningPorts.add(desiredListeningPort);
        } catch (BindException e) {
          LOGGER.warn("Port {} is already in use by another program on this computer.", desiredListeningPort);
          LOGGER.warn("Try shutting down the other program on this computer that is listening on port {}, then restart the Listener Service.", desiredListeningPort);
        } catch (SocketException e) {
          // Only this exact message is treated as a privileged-port refusal; any other socket
          // failure is logged as an error.
          if ("Permission denied".equals(e.getMessage())) {
            LOGGER.warn("Port {} is a privileged port on *nix, and the Listener Service was not started as root.", desiredListeningPort);
            LOGGER.warn("Ensure you are starting the Listener Service as the root user.");
            LOGGER.warn("If you don't want the Listener Service to continue running as root after binding to this port, run Java with the additional runas.user property, e.g. java -Drunas.user=nobody -jar listenerservice-jar-with-dependencies.jar");
            LOGGER.warn("If you don't have permissions or don't wish to start the Listener Service as root, you can ask your administrator to add an iptables or ipchains rule which forwards port {} to a non-privileged Listener Service port like 8443.", desiredListeningPort);
          } else {
            LOGGER.error("Encountered a socket exception while binding to port {}.", desiredListeningPort, e);
          }
        }
      } else {
        LOGGER.trace("Pseudo Exchange Web Services listening on port {}", desiredListeningPort);
        successfulListeningPorts.add(desiredListeningPort);
      }
    }

    // Empty when settingsList is empty or no listener bound; the server is still returned, so the
    // context keeps starting.
    if (successfulListeningPorts.isEmpty()) {
      LOGGER.error("Unable to listen for HTTP requests on any port.");
      LOGGER.error("Relay will not be able to push scheduled meetings to Polycom endpoints.");
    }

    return server;
  }

  // The HttpServer parameter is there only to make Spring create the httpServer bean before this
  // method runs.
  @Autowired
  private void switchUser(final HttpServer httpServer) {
    // once the HTTP server has bound its ports, switch to the user named by runas.user
    if (StringUtils.hasText(System.getProperty("runas.user"))) {
      final String oldUsername = System.getProperty("user.name");
      final String username = System.getProperty("runas.user");

      try {
        // Switches both the user and the primary group to the account looked up by name.
        userSwitcherService.getUser(username).switchToWithPrimaryGroup();
      } catch (final UserSwitcherException e) {
        // switching failed, keep running as the current user
        LOGGER.warn("Failed to switch user of Listener Service Java process from {} to {}, will continue running as {}.", oldUsername, username, oldUsername, e);
      } catch (final UnsupportedOperationException e) {
        // it was not possible to switch users
      }
    }
  }

  // Read-only view of the live set filled by httpServer; it is meaningful only after that bean
  // exists.
  public Set<Integer> getSuccessfulListeningPorts() {
    return Collections.unmodifiableSet(successfulListeningPorts);
  }

  // Every listener httpServer opens goes through here, so a subclass in the same package can
  // return a different NetworkListener.
  NetworkListener createNetworkListener(final Integer desiredListeningPort, final String host, final String name) {
    return new NetworkListener(name, host, desiredListeningPort);
  }

}
