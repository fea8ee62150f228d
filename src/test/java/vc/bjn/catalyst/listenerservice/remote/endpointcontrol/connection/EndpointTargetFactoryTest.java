/*
 * A small JDK HTTP server on a free local port plays the device, and TestKey.context supplies the
 * factory, with endpoint passwords stored encrypted by TestKey. One test makes an authenticated
 * request succeed; the other provokes each kind of failure and passes the JAX-RS exception through
 * AbstractHttpDispatcher.transformHttpException to check which ListenerServiceException subtype
 * comes back.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.WebTarget;

import org.glassfish.jersey.client.AutoCloseableClient;
import org.glassfish.jersey.client.ClientProperties;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.config.HttpClientConfig;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractHttpDispatcher;
import vc.bjn.catalyst.listenerservice.service.encryption.TestKey;

/**
 * Endpoint targets as dispatchers use them, and how their failures are classified.
 */
class EndpointTargetFactoryTest {

    /**
     * The only Authorization header the device accepts: the Basic scheme with base64 of
     * admin:secret.
     */
    private static final String CREDENTIALS = "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8));

    private static HttpServer device;
    private static AnnotationConfigApplicationContext context;
    private static EndpointTargetFactory factory;

    @BeforeAll
    static void start() throws Exception {
        device = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        device.createContext("/status", exchange -> {
            if (CREDENTIALS.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 200, "idle");
            } else {
                // Any other header gets 401 with a Basic challenge, which a client can answer with
                // the endpoint's credentials.
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"device\"");
                reply(exchange, 401, "");
            }
        });
        device.createContext("/missing", exchange -> reply(exchange, 404, "no such page"));
        device.createContext("/broken", exchange -> reply(exchange, 500, "failed"));
        device.createContext("/slow", exchange -> {
            // About two seconds, far beyond the 300 ms read timeout used in classifiesFailures.
            LockSupport.parkNanos(2_000_000_000L);
            reply(exchange, 200, "late");
        });
        // A cached pool lets the sleeping handler run without holding up other requests.
        device.setExecutor(Executors.newCachedThreadPool());
        device.start();

        context = TestKey.context(HttpClientConfig.class, EndpointTargetFactory.class);
        factory = context.getBean(EndpointTargetFactory.class);
    }

    @AfterAll
    static void stop() {
        device.stop(0);
        context.close();
    }

    @Test
    void answersTheDevicesChallengeWithTheDecryptedPassword() throws Exception {
        try (AutoCloseableClient client = factory.newAutoCloseableClient()) {
            assertEquals("idle", factory.forEndpoint(client, endpoint(device.getAddress().getPort(), "secret")).path("/status").request().get(String.class));
        }
    }

    @Test
    void classifiesFailures() throws Exception {
        int port = device.getAddress().getPort();
        int closedPort;
        // Binding port 0 and closing the socket at once gives a port with no listener, so
        // connecting there is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Mapping checked: 401 to AuthenticationFailed, 404 to IncorrectlyProvisioned, 500 to
        // Unavailable, refused connection to ExternalSystemUnreachable, read timeout to
        // ExternalSystemTimedOut.
        assertInstanceOf(ListenerServiceException.AuthenticationFailed.class, failure(endpoint(port, "wrong"), "/status", 0));
        assertInstanceOf(ListenerServiceException.IncorrectlyProvisioned.class, failure(endpoint(port, "secret"), "/missing", 0));
        assertInstanceOf(ListenerServiceException.Unavailable.class, failure(endpoint(port, "secret"), "/broken", 0));
        assertInstanceOf(ListenerServiceException.ExternalSystemUnreachable.class, failure(endpoint(closedPort, "secret"), "/status", 0));
        assertInstanceOf(ListenerServiceException.ExternalSystemTimedOut.class, failure(endpoint(port, "secret"), "/slow", 300));
    }

    /**
     * A successful request ends in AssertionError, which the catch lets through; only error
     * statuses (WebApplicationException) and connection or timeout failures (ProcessingException)
     * are converted.
     */
    private static ListenerServiceException.ExternalSystemException failure(Endpoint endpoint, String path, int readTimeout) throws Exception {
        try (AutoCloseableClient client = factory.newAutoCloseableClient()) {
            WebTarget target = factory.forEndpoint(client, endpoint).path(path);
            // Zero keeps the client's own read timeout; a positive value, in milliseconds, applies
            // to this target only.
            if (readTimeout > 0) {
                target.property(ClientProperties.READ_TIMEOUT, readTimeout);
            }
            target.request().get(String.class);
            throw new AssertionError("request to " + path + " succeeded");
        } catch (WebApplicationException | ProcessingException e) {
            return AbstractHttpDispatcher.transformHttpException(e, endpoint);
        }
    }

    private static Endpoint endpoint(int port, String password) throws Exception {
        Endpoint endpoint = new Endpoint();
        endpoint.setId("STARLEAF_HTTP");
        endpoint.setControlProtocol(ControlProtocol.STARLEAF_HTTP);
        endpoint.setIpAddress("127.0.0.1");
        endpoint.setPort(port);
        endpoint.setUsername("admin");
        // The password is encrypted with TestKey, so a request succeeds only when the factory
        // sends it decrypted.
        endpoint.setPassword(TestKey.encrypt(password));
        return endpoint;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // -1 tells HttpServer that no body follows; 0 would mean a chunked body of unknown length.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
