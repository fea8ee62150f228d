/*
 * Tests the web pages over the HTTP listener on 18081 and the HTTPS listener on 18443, signing in
 * with access tokens. Each test builds its own HttpClient with its own cookie store, so a session
 * from login is carried only by the client that logged in. The tests cover the token roles on
 * login, the config page before and after login, the update page's version comparison against a
 * local manifest server, and the HTTPS listener's protocol limit. The expected page for unsigned
 * requests and for HTTPS "/" is the index.html resource loaded once before all tests.
 */
package vc.bjn.catalyst.listenerservice.remote.http.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import vc.bjn.catalyst.common.BuildVersion;
import vc.bjn.catalyst.listenerservice.CommandPath;

/**
 * The pages over the listeners of the sample settings: HTTP on 18081 and HTTPS on 18443, signed in
 * with the cloud stand-in's sample tokens.
 */
class HttpPagesTest {

    /**
     * All page requests in these tests go over plain HTTP to this base. The HTTPS checks build
     * their own URI.
     */
    private static final String HTTP = "http://127.0.0.1:18081";

    /**
     * Contents of web/index.html from the classpath, used as the expected body wherever a page is
     * served unfilled.
     */
    private static String indexPage;

    @BeforeAll
    static void start() throws Exception {
        // Obtained first for its effect, ahead of any request to the listeners; the returned
        // object is not kept.
        CommandPath.get();
        try (InputStream index = HttpPagesTest.class.getClassLoader().getResourceAsStream("web/index.html")) {
            indexPage = IOUtils.toString(index, StandardCharsets.UTF_8);
        }
    }

    private static HttpClient client() {
        // A new CookieManager per client keeps session cookies apart between clients. HTTP/1.1 is
        // forced for every request.
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).version(HttpClient.Version.HTTP_1_1).build();
    }

    private static HttpResponse<String> get(final HttpClient client, final String path, final String token)
            throws Exception {
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(HTTP + path));
        // A null token sends no X-Access-Token header at all, which is how the tests check
        // requests without a token.
        if (token != null) {
            request.header("X-Access-Token", token);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpClient signedIn() throws Exception {
        final HttpClient client = client();
        // After a 200 login, the session cookie in this client's CookieManager signs in its later
        // requests, which pass a null token.
        assertEquals(200, get(client, "/system/login", "sample-readwrite-token").statusCode());
        return client;
    }

    @Test
    void loginNeedsATokenWithTheReadWriteRole() throws Exception {
        final HttpResponse<String> accepted = get(client(), "/system/login", "sample-readwrite-token");
        assertEquals(200, accepted.statusCode());
        assertEquals("OK", accepted.body());

        // Each rejected case uses a new client, so no session from an earlier login can leak into
        // it.
        assertEquals(403, get(client(), "/system/login", "sample-readonly-token").statusCode());
        assertEquals(403, get(client(), "/system/login", "no-such-token").statusCode());
        assertEquals(403, get(client(), "/system/login", null).statusCode());
    }

    @Test
    void configPageIsFilledFromTheCloudOnlyAfterLogin() throws Exception {
        // Without a login session, /config must return the raw index page exactly as stored.
        assertEquals(indexPage, get(client(), "/config", null).body());

        final String config = get(signedIn(), "/config", null).body();
        assertTrue(config.contains("<option value='ls-main'>Main office</option><option value='ls-branch'>Branch office</option>"), config);
        // the sample enterprise has a public key
        assertTrue(config.contains("var askForPrivateKey = true;"), config);
        assertTrue(config.contains("\"listenerServiceId\":\"ls-main\""), config);
        // Neither template marker may remain, so every placeholder on the page must have been
        // filled.
        assertTrue(!config.contains("{{") && !config.contains("${"), config);
    }

    @Test
    void updatePageComparesManifestWithBuildVersion() throws Exception {
        final AtomicReference<String> manifestVersion = new AtomicReference<>();
        // Port 0 lets the system choose a free port, and the manifest body reads the version from
        // manifestVersion on each request, so one server can serve both cases.
        final HttpServer manifest = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        manifest.createContext("/manifest.json", exchange -> {
            final byte[] body = ("{\"_version\":\"" + manifestVersion.get() + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        manifest.start();
        final UpdateHandler handler = CommandPath.get().bean(UpdateHandler.class);
        // manifestUri is a private field of the shared UpdateHandler bean, so reflection swaps it
        // for this server's URL and keeps the old value to put back.
        final Field manifestUri = UpdateHandler.class.getDeclaredField("manifestUri");
        manifestUri.setAccessible(true);
        final Object sampleUri = manifestUri.get(handler);
        manifestUri.set(handler, "http://127.0.0.1:" + manifest.getAddress().getPort() + "/manifest.json");
        try {
            final HttpClient client = signedIn();
            final String current = BuildVersion.get().getVersion();

            // Adding ".1" to the running build version gives a manifest version that must count as
            // newer. For example, 2.3 becomes 2.3.1.
            manifestVersion.set(current + ".1");
            final String newer = get(client, "/update", null).body();
            assertTrue(newer.contains("Latest version: " + current + ".1") && newer.contains("Update available: true"), newer);

            manifestVersion.set(current);
            assertTrue(get(client, "/update", null).body().contains("Update available: false"));
        } finally {
            // Restored in finally so later tests using the same bean see the sample manifest URI
            // even if an assertion failed.
            manifestUri.set(handler, sampleUri);
            manifest.stop(0);
        }
    }

    @Test
    void httpsListenerHandshakesWithTls12Only() throws Exception {
        // trust the certificate of the server's own key store
        final KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = HttpPagesTest.class.getClassLoader().getResourceAsStream("tls-server.jks")) {
            // Loading with a null password skips the store's integrity check, which is enough when
            // only its certificates are used for trust.
            keyStore.load(in, null);
        }
        final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        final SSLContext tls = SSLContext.getInstance("TLS");
        // No key managers and the default random source: the context only needs to trust the
        // server certificate.
        tls.init(null, trust.getTrustManagers(), null);

        try (SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket("127.0.0.1", 18443)) {
            socket.setEnabledProtocols(new String[] {"TLSv1.2", "TLSv1.3"});
            socket.startHandshake();
            // The client offers both 1.2 and 1.3, so getting TLSv1.2 back shows the server did not
            // pick 1.3.
            assertEquals("TLSv1.2", socket.getSession().getProtocol());
        }
        try (SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket("127.0.0.1", 18443)) {
            socket.setEnabledProtocols(new String[] {"TLSv1.3"});
            // With only TLSv1.3 offered, no shared protocol remains and the handshake must fail.
            assertThrows(SSLException.class, socket::startHandshake);
        }

        final HttpResponse<String> index = HttpClient.newBuilder().sslContext(tls).version(HttpClient.Version.HTTP_1_1)
                .build().send(HttpRequest.newBuilder(URI.create("https://127.0.0.1:18443/")).build(),
                        HttpResponse.BodyHandlers.ofString());
        // The HTTPS listener must serve the same index page at "/" as the unsigned HTTP pages.
        assertEquals(indexPage, index.body());
    }
}
