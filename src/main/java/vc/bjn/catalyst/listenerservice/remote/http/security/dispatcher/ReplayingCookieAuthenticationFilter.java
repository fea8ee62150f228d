package vc.bjn.catalyst.listenerservice.remote.http.security.dispatcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.Response;

/**
 * Client filter for devices with cookie sessions: when a response says the request was not
 * authorized, it starts a new session ({@link #startSession}) and sends the request once more,
 * handing on the second response in place of the first. The session cookie itself travels in
 * the client's cookie store.
 */
public abstract class ReplayingCookieAuthenticationFilter implements ClientResponseFilter {

    /**
     * Qualified with the class name so it cannot clash with other request properties.
     */
    private static final String REPLAYED_PROPERTY = ReplayingCookieAuthenticationFilter.class.getName() + "#replayed";

    protected final String username;
    protected final String password;

    protected ReplayingCookieAuthenticationFilter(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Starts a session with the device that the request goes to.
     *
     * @return the session id, or a marker when the device has no sessions
     */
    public abstract String startSession(ClientRequestContext request);

    /**
     * Whether the response shows the request was let in; the base only refuses 401.
     */
    public boolean isResponseAuthorized(ClientResponseContext response) {
        // Subclasses override this for devices that signal a refused request another way.
        return response.getStatus() != Response.Status.UNAUTHORIZED.getStatusCode();
    }

    @Override
    public void filter(ClientRequestContext request, ClientResponseContext response) throws IOException {
        // The replay goes through the same client and so through this filter again. The property
        // stops a second replay, even when the answer is still refused.
        if (isResponseAuthorized(response) || Boolean.TRUE.equals(request.getProperty(REPLAYED_PROPERTY))) {
            return;
        }
        // Checked before starting a session and sending a second request.
        checkInterrupted();
        if (response.hasEntity()) {
            // The refused response's body is discarded, so its stream is closed here.
            response.getEntityStream().close();
        }
        // The returned id is ignored; the new session reaches the replay through the client's
        // cookie store.
        startSession(request);

        // The copied headers keep any Authorization header (Basic) the request carried.
        Invocation.Builder replay = request.getClient().target(request.getUri()).request()
                .headers(new MultivaluedHashMap<>(request.getHeaders()))
                .property(REPLAYED_PROPERTY, true);
        // Resends the same method and the same entity object with its original media type.
        Response replayed = request.hasEntity()
                ? replay.method(request.getMethod(), Entity.entity(request.getEntity(), request.getMediaType()))
                : replay.method(request.getMethod());

        response.setStatus(replayed.getStatus());
        // Cleared first, so no header of the refused response is left over next to the replayed
        // ones.
        response.getHeaders().clear();
        response.getHeaders().putAll(replayed.getStringHeaders());
        // An empty stream stands in when the replay has no entity, so callers never read the
        // discarded first body.
        response.setEntityStream(replayed.hasEntity() ? replayed.readEntity(InputStream.class) : new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Stops the request when the calling thread has been interrupted.
     */
    protected void checkInterrupted() throws IOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Interrupted while authenticating");
        }
    }
}
