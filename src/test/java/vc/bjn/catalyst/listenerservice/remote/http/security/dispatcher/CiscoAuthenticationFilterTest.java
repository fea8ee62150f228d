/*
 * Tests CiscoAuthenticationFilter's session handling on TANDBERG_HTTP targets made by
 * EndpointTargetFactory, against a small HttpServer-based Device. When sessions are on, the Device
 * issues a SessionId cookie from /xmlapi/session/begin to Basic-authenticated requests and accepts
 * /getxml only with that cookie. When sessions are off, it answers the begin path with 404 and
 * accepts Basic auth directly. The Device counts every hit on the begin path in logins, and the
 * tests check that count: a new session when the old one expires, one probe remembered across
 * clients, and no login when the filter is registered directly on the client. The Spring context
 * is built once for all tests and closed at the end.
 */
package vc.bjn.catalyst.listenerservice.remote.http.security.dispatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.ws.rs.NotAuthorizedException;

import org.glassfish.jersey.client.AutoCloseableClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.sun.net.httpserver.HttpServer;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.config.HttpClientConfig;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.EndpointTargetFactory;
import vc.bjn.catalyst.listenerservice.service.encryption.TestKey;

/**
 * Cisco session handling on TANDBERG_HTTP targets against a small device with (CE) and without
 * (TC) session support.
 */
class CiscoAuthenticationFilterTest {

    /**
     * The exact Authorization header the Device accepts, for admin and secret. Any other value is
     * treated as not authenticated.
     */
    private static final String CREDENTIALS = "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8));

    private static AnnotationConfigApplicationContext context;
    private static EndpointTargetFactory factory;

    @BeforeAll
    static void start() throws Exception {
        // Only HttpClientConfig and EndpointTargetFactory are registered, with TestKey providing
        // the key setup the endpoint's encrypted password depends on.
        context = TestKey.context(HttpClientConfig.class, EndpointTargetFactory.class);
        factory = context.getBean(EndpointTargetFactory.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void startsASessionAndReplaysOnceItExpires() throws Exception {
        try (Device device = new Device(true); AutoCloseableClient client = factory.newAutoCloseableClient()) {
            Endpoint endpoint = device.endpoint();
            assertEquals("<Status/>", status(client, endpoint));
            assertEquals(1, device.logins);

            // Clearing the session makes the Device answer the old cookie with 401, so the second
            // status call needs a new login (session "s2") and a replay of the request.
            device.session = null; // the device forgets the session
            assertEquals("<Status/>", status(client, endpoint));
            assertEquals(2, device.logins);
        }
    }

    @Test
    void usesBasicAuthWhereSessionsAreMissing() throws Exception {
        try (Device device = new Device(false)) {
            for (int i = 0; i < 2; i++) {
                // A new client is made for each request, so the single login shows that the 404
                // answer is remembered across clients made by the same factory.
                try (AutoCloseableClient client = factory.newAutoCloseableClient()) {
                    assertEquals("<Status/>", status(client, device.endpoint()));
                }
            }
            assertEquals(1, device.logins); // the one 404 answer is remembered
        }
    }

    @Test
    void stopsStartingSessionsAfterTheAttemptLimit() throws Exception {
        // Registered on the client, the filter also sees its own login requests.
        try (Device device = new Device(true); AutoCloseableClient client = factory.newAutoCloseableClient()) {
            // A filter instance is added directly on a client that did not come from forEndpoint,
            // with the same credentials.
            client.register(new CiscoAuthenticationFilter("admin", "secret"));
            Exception e = assertThrows(Exception.class,
                    () -> client.target("http://127.0.0.1:" + device.port() + "/getxml").request().get(String.class));
            Throwable cause = e;
            // Walks down the cause chain until it finds NotAuthorizedException or runs out of
            // causes, since the exception thrown by get may wrap it.
            while (!(cause instanceof NotAuthorizedException) && cause.getCause() != null) {
                cause = cause.getCause();
            }
            assertTrue(cause instanceof NotAuthorizedException, e.toString());
            // No request may reach the session begin path in this setup.
            assertEquals(0, device.logins);
        }
    }

    private static String status(AutoCloseableClient client, Endpoint endpoint) {
        // The factory builds the target from the endpoint's address, port and credentials. The
        // request then goes to /getxml, and any non-2xx answer throws from get(String.class).
        return factory.forEndpoint(client, endpoint).path("/getxml").request().get(String.class);
    }

    /** A device answering /xmlapi/session/begin (or 404 without sessions) and /getxml. */
    private static final class Device implements AutoCloseable {

        private final HttpServer server;
        /**
         * volatile because the server's handler thread writes these fields and the test thread
         * reads and resets them.
         */
        private volatile int logins;
        private volatile String session;

        Device(boolean sessions) throws Exception {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String cookie = exchange.getRequestHeaders().getFirst("Cookie");
                boolean basic = CREDENTIALS.equals(exchange.getRequestHeaders().getFirst("Authorization"));
                // Anything not matched below stays 401: a begin request without the right Basic
                // header, or a data request without a valid cookie or Basic header.
                int status = 401;
                if (exchange.getRequestURI().getPath().equals("/xmlapi/session/begin")) {
                    // Counted before the sessions check, so a 404 probe also counts as a login.
                    logins++;
                    if (!sessions) {
                        status = 404;
                    } else if (basic) {
                        // Session names follow the login count, so the first login gives "s1", and
                        // each new login makes earlier cookies invalid.
                        session = "s" + logins;
                        exchange.getResponseHeaders().add("Set-Cookie", "SessionId=" + session + "; Path=/");
                        status = 204;
                    }
                } else if (sessions ? session != null && cookie != null && cookie.contains("SessionId=" + session) : basic) {
                    status = 200;
                }
                byte[] body = status == 200 ? "<Status/>".getBytes(StandardCharsets.UTF_8) : new byte[0];
                // With HttpServer, a length of -1 means the response has no body. The write of the
                // empty array below then adds nothing.
                exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }

        int port() {
            return server.getAddress().getPort();
        }

        Endpoint endpoint() throws Exception {
            Endpoint endpoint = new Endpoint();
            endpoint.setControlProtocol(ControlProtocol.TANDBERG_HTTP);
            endpoint.setIpAddress("127.0.0.1");
            endpoint.setPort(port());
            endpoint.setUsername("admin");
            // The password is set in TestKey-encrypted form rather than as the plain "secret".
            endpoint.setPassword(TestKey.encrypt("secret"));
            return endpoint;
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
