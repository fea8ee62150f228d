package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Objects;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.UriBuilder;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.glassfish.jersey.apache.connector.ApacheHttpClientBuilderConfigurator;
import org.glassfish.jersey.client.AutoClosableClientImpl;
import org.glassfish.jersey.client.AutoCloseableClient;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.config.HttpClientConfig;
import vc.bjn.catalyst.listenerservice.logging.WireLogDumper;
import vc.bjn.catalyst.listenerservice.remote.http.security.dispatcher.CiscoAuthenticationFilter;
import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;

/**
 * Makes the HTTP clients and targets that dispatchers use to reach endpoints: one client per
 * operation, each with its own cookie store, trusting the endpoints' self-signed certificates.
 */
@Component
public class EndpointTargetFactory {

    /**
     * The client property CookieMonster reads the cookie store from (the name older Jersey
     * versions gave {@code ApacheClientProperties.COOKIE_STORE}; this Jersey no longer reads it).
     */
    public static final String COOKIE_STORE_PROPERTY = "jersey.config.apache.client.cookieStore";

    @Autowired
    private PasswordDecryptionService passwordDecryptionService;

    @Autowired
    private ObjectMapper objectMapper;

    @Value("${log.http:false}")
    private boolean logHttp;

    /**
     * A new client with JSON and DOM support; CookieMonster finds its cookie store.
     */
    public AutoCloseableClient newAutoCloseableClient() {
        // Every client has its own store, so cookies from one operation never reach another. The
        // same instance goes to the Apache builder, which sends and keeps the cookies, and to the
        // property CookieMonster reads.
        CookieStore cookieStore = new BasicCookieStore();
        ApacheHttpClientBuilderConfigurator useCookieStore = builder -> builder.setDefaultCookieStore(cookieStore);
        return new AutoClosableClientImpl(ClientBuilder.newBuilder()
                .withConfig(HttpClientConfig.jsonClientConfig(objectMapper)
                        .property(COOKIE_STORE_PROPERTY, cookieStore)
                        .register(useCookieStore)
                        .register(new WireLogDumper(logHttp)))
                .sslContext(trustAllSslContext())
                .hostnameVerifier((hostname, session) -> true)
                .build());
    }

    /**
     * The endpoint's base URI, {@code scheme://ipAddress:port}, with auth configured. The port is
     * the endpoint's, else its protocol's default; https is used for ports 443 and 8443 only.
     * A password that cannot be decrypted is thrown as {@link NotAuthorizedException}.
     */
    public WebTarget forEndpoint(Client client, Endpoint endpoint) {
        ControlProtocol protocol = endpoint.getControlProtocol();
        int port = endpoint.getPort() != null ? endpoint.getPort() : protocol != null ? protocol.getDefaultControlPort() : 80;
        // The scheme depends only on the port number. Any port other than 443 or 8443 uses http.
        String scheme = port == 443 || port == 8443 ? "https" : "http";
        // The base URI has no path; callers add their own paths to the target.
        WebTarget target = getTarget(client, UriBuilder.fromPath("").scheme(scheme).host(endpoint.getIpAddress()).port(port).build());
        try {
            return configureAuth(endpoint, protocol, target);
        } catch (EncryptionException e) {
            // A failed decryption is reported the way rejected credentials are, as a 401 with a
            // Basic challenge.
            throw new NotAuthorizedException(e.getMessage(), e, "Basic");
        }
    }

    public WebTarget getTarget(Client client, URI baseUri) {
        return client.target(baseUri);
    }

    /**
     * Registers the endpoint's credentials on the target, if it has a username: Cisco sessions
     * plus preemptive Basic for TANDBERG_HTTP; for every other protocol Basic or Digest, whichever
     * the device's 401 challenge asks for.
     */
    public WebTarget configureAuth(Endpoint endpoint, ControlProtocol protocol, WebTarget target) throws EncryptionException {
        String username = endpoint.getUsername();
        if (!StringUtils.hasText(username)) {
            return target;
        }
        // A null decrypted password becomes an empty string, so the features below always get a
        // value.
        String password = Objects.toString(passwordDecryptionService.decryptPassword(endpoint), "");
        if (protocol == ControlProtocol.TANDBERG_HTTP) {
            // Jersey's basic feature is preemptive: it sends credentials on the first request
            // without waiting for a challenge.
            return target.register(new CiscoAuthenticationFilter(username, password))
                    .register(HttpAuthenticationFeature.basic(username, password));
        }
        // The universal feature sends nothing until a 401 arrives. It then answers with Basic or
        // Digest as the challenge asks, which costs an extra round trip.
        return target.register(HttpAuthenticationFeature.universal(username, password));
    }

    /**
     * Each call builds a new context. The trust manager accepts any chain and reports no accepted
     * issuers, returning an empty array rather than null.
     */
    private static SSLContext trustAllSslContext() {
        TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered. A null random source makes
            // the platform use its default.
            sslContext.init(null, new TrustManager[] { trustAll }, null);
            return sslContext;
        } catch (GeneralSecurityException e) {
            // Every Java platform is required to provide TLS, so this is rethrown unchecked.
            throw new IllegalStateException("TLS is not available", e);
        }
    }
}
