/*
 * Under the default profile, builds a Grizzly TCP NIO transport whose filter chain decodes XML
 * documents and hands them to each TcpHandlerBean. It binds the transport to the configured port
 * and starts it. Bind and start failures are logged, not thrown, so the bean is returned and the
 * context continues even with nothing listening.
 */
package vc.bjn.catalyst.listenerservice.config;

import java.io.IOException;
import java.net.BindException;
import java.net.SocketException;
import java.util.List;

import org.glassfish.grizzly.Transport;
import org.glassfish.grizzly.filterchain.FilterChainBuilder;
import org.glassfish.grizzly.filterchain.TransportFilter;
import org.glassfish.grizzly.nio.transport.TCPNIOTransport;
import org.glassfish.grizzly.nio.transport.TCPNIOTransportBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

import vc.bjn.catalyst.listenerservice.remote.tcp.handlers.TcpHandlerBean;
import vc.bjn.catalyst.listenerservice.remote.tcp.handlers.XmlDocumentCodecFilter;

@Configuration
@Profile("default")
public class TcpServerConfig {
  private static final Logger LOGGER = LoggerFactory.getLogger(TcpServerConfig.class);
  private static final int DEFAULT_PORT = 3336;

  /**
   * Defaults to 3336 when tcp.server.port is unset; zero or a negative value skips binding.
   */
  @Value("${tcp.server.port:" + DEFAULT_PORT + "}")
  private int desiredListeningPort;

  @Autowired(required = false)
  private List<TcpHandlerBean> tcpHandlers;

  @Bean(destroyMethod = "shutdown")
  public Transport tcpServer() {
    final TCPNIOTransport transport = TCPNIOTransportBuilder.newInstance()
        .setName("grizzly-pseudo-scopia-management-" + desiredListeningPort)
        .build();

    // On reads, data passes through TransportFilter, then XmlDocumentCodecFilter, then the
    // handlers, so each handler receives what the codec produced.
    final FilterChainBuilder filterChainBuilder = FilterChainBuilder.stateless()
        .add(new TransportFilter())
        .add(new XmlDocumentCodecFilter());

    if (tcpHandlers != null) {
      for (final TcpHandlerBean tcpHandler : tcpHandlers) {
        // Handlers are appended in list order, which is the order they sit in the chain.
        filterChainBuilder.add(tcpHandler);
        LOGGER.trace("registered TCP handler {}", tcpHandler.getClass().getSimpleName());
      }
    }

    transport.setProcessor(filterChainBuilder.build());

    try {
      if (desiredListeningPort > 0) {
        transport.bind(desiredListeningPort);
      } else {
        LOGGER.warn("TCP server listening port {} is not a positive number, so not binding transport to port.", desiredListeningPort);
        LOGGER.warn("Relay will not be able to push scheduled meetings to Avaya Scopia XT endpoints.");
      }
      // Runs even when binding was skipped, leaving a started transport with no listening port.
      transport.start();
      LOGGER.trace("Pseudo Scopia Management listening on port {}", desiredListeningPort);
    } catch (final BindException e) {
      LOGGER.warn("Port {} is already in use by another program on this computer.", desiredListeningPort);
      LOGGER.warn("Try shutting down the other program on this computer that is listening on port {}, then restart the Listener Service.", desiredListeningPort);
    } catch (final SocketException e) {
      if ("Permission denied".equals(e.getMessage())) {
        LOGGER.warn("Port {} is a privileged port on *nix, and the Listener Service is not running as root.", desiredListeningPort);
      } else {
        LOGGER.error("Encountered a socket exception while binding to port {}.", desiredListeningPort, e);
      }
    } catch (final IOException e) {
      LOGGER.error("Failed to start TCP socket server", e);
    }

    // Returned whether or not binding or starting succeeded, so Spring can still call shutdown on
    // it.
    return transport;
  }
}
