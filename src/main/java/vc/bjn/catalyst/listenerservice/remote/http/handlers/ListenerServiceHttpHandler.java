package vc.bjn.catalyst.listenerservice.remote.http.handlers;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;

import org.apache.commons.io.IOUtils;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;
import org.glassfish.grizzly.http.server.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

import com.google.common.io.ByteStreams;

import vc.bjn.catalyst.data.entity.AccessToken;

/**
 * Base of this service's pages: the login state kept in the Grizzly session, and GET requests to
 * the cloud API on behalf of the signed-in user.
 */
public abstract class ListenerServiceHttpHandler extends HttpHandlerBean {

    protected static final String UTF_8 = "UTF-8";

    private static final Logger LOGGER = LoggerFactory.getLogger(ListenerServiceHttpHandler.class);

    private static final String ACCESS_TOKEN_HEADER = "X-Access-Token";
    private static final String AUTHORIZED_ATTRIBUTE = "authorized";
    private static final String ACCESS_TOKEN_ATTRIBUTE = "accessToken";
    private static final String TOKEN_ATTRIBUTE = "token";

    /**
     * The default applies only when the api.uri property is not set.
     */
    @Value("${api.uri:https://relay.videoservice.example/api/}")
    private String apiUri;

    /**
     * Whether this request's session has signed in.
     */
    protected boolean isAuthorized(final Request request) {
        final Session session = request.getSession(false);
        // getSession(false) never creates a session. A missing attribute and false both mean not
        // signed in.
        return session != null && Boolean.TRUE.equals(session.getAttribute(AUTHORIZED_ATTRIBUTE));
    }

    /**
     * Writes the index page, which is also the answer to a request that has not signed in.
     */
    protected static void sendIndexPage(final Response response) throws IOException {
        // web/index.html must be on the classpath. A missing resource gives a null stream and the
        // copy fails.
        try (InputStream index = IndexHandler.class.getClassLoader().getResourceAsStream("web/index.html")) {
            ByteStreams.copy(index, response.getOutputStream());
        }
    }

    /**
     * Records the outcome of a sign-in in the session, with the token the request carried.
     */
    protected void setAuthorized(final Request request, final boolean authorized, final AccessToken accessToken) {
        final Session session = request.getSession(true);
        session.setAttribute(AUTHORIZED_ATTRIBUTE, authorized);
        session.setAttribute(ACCESS_TOKEN_ATTRIBUTE, accessToken);
        // the session's attributes cannot hold null
        if (authorized) {
            session.setAttribute(TOKEN_ATTRIBUTE, request.getHeader(ACCESS_TOKEN_HEADER));
        } else {
            session.removeAttribute(TOKEN_ATTRIBUTE);
        }
    }

    /**
     * GETs {@code api.uri}/relativePath with the access token of the request (requestToken true) or
     * of the session (false), and returns the body; "" when the call fails or does not answer 2xx.
     */
    protected String stormGet(final String relativePath, final Request request, final boolean requestToken) {
        final Session session = request.getSession(false);
        // With requestToken false and no session or no stored token, the request goes out without
        // the token header.
        final Object token = requestToken ? request.getHeader(ACCESS_TOKEN_HEADER)
                : session == null ? null : session.getAttribute(TOKEN_ATTRIBUTE);
        HttpURLConnection connection = null;
        try {
            final URI base = URI.create(apiUri.endsWith("/") ? apiUri : apiUri + "/");
            connection = (HttpURLConnection) base.resolve(relativePath).toURL().openConnection();
            connection.setRequestProperty("Accept", "application/json");
            if (token != null) {
                connection.setRequestProperty(ACCESS_TOKEN_HEADER, token.toString());
            }
            final int status = connection.getResponseCode();
            // Any 2xx, e.g. 204, is read as a body. Everything else returns "", so callers cannot
            // tell a failure from an empty body.
            if (status / 100 != 2) {
                // The path is not logged: it may hold the token.
                LOGGER.warn("Cloud API GET answered {}", status);
                return "";
            }
            try (InputStream body = connection.getInputStream()) {
                return IOUtils.toString(body, UTF_8);
            }
        } catch (final Exception e) {
            // Only e.toString() is logged, not the stack trace.
            LOGGER.warn("Cloud API GET failed: {}", e.toString());
            return "";
        } finally {
            if (connection != null) {
                // Runs on every path, including failures and non-2xx answers.
                connection.disconnect();
            }
        }
    }
}
