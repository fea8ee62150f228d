/*
 * Adds session-cookie login to outgoing JAX-RS client requests. Before a request goes out, it
 * checks the client's cookie store for a session cookie. If none is found, it posts Basic
 * credentials to the host's XML API session-begin path to get one. A process-wide cache keyed by
 * host root URI records whether that login succeeded (true) or met a 404 or a redirect to the
 * sign-in page (false); hosts marked false skip login from then on. On responses, a followed
 * redirect to the sign-in page counts as unauthorized, and unauthorized responses drop the session
 * cookies before the parent's handling runs.
 */
package vc.bjn.catalyst.listenerservice.remote.http.security.dispatcher;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;

import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.http.cookie.Cookie;
import org.glassfish.jersey.client.ClientResponse;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vc.bjn.catalyst.listenerservice.remote.http.CookieMonster;

public class CiscoAuthenticationFilter extends ReplayingCookieAuthenticationFilter implements ClientRequestFilter {
    private static final Logger LOGGER = LoggerFactory.getLogger(CiscoAuthenticationFilter.class);
    /**
     * Either name counts as a session: the request check accepts any of them, removal clears both,
     * and parsing takes the first one found.
     */
    private static final Collection<String> SESSION_COOKIE_NAMES = Arrays.asList("SessionId", "SecureSessionId");

    private static final String API_AUTH_PATH = "/xmlapi/session/begin";
    private static final String UI_AUTH_PATH = "/web/signin";
    private static final String LOGIN_ATTEMPTS_PROPERTY = "vc.bjn.catalyst.listenerservice.remote.http.security.PreemptiveCookieAuthenticationFilter#loginAttempts";
    private static final int MAX_LOGIN_ATTEMPTS = 20;
    public static final Collection<String> UNWANTED_LOGIN_REDIRECTS = Arrays.asList(UI_AUTH_PATH + "?next=");
    private static final Cache<URI, Boolean> SESSION_SUPPORTED_CACHE = CacheBuilder.newBuilder().build();

    public CiscoAuthenticationFilter(String username, String password) {
        super(username, password);
    }

    @Override
    public void filter(ClientRequestContext request) throws IOException {
        checkInterrupted();
        LOGGER.trace("Before request goes out to {}, checking if we have a session cookie for that URI", request.getUri());

        final URI secureRequestUri = UriBuilder.fromUri(request.getUri()).scheme("https").build();
        boolean requestHasSessionCookie = false;
        for (String sessionCookieName : SESSION_COOKIE_NAMES) {
            // The OR-assignment makes a match on any one name enough.
            requestHasSessionCookie |=  CookieMonster.has(request.getClient(), sessionCookieName, secureRequestUri);
        }
        final URI rootUri = getRootUri(request.getUri());

        if (!requestHasSessionCookie) {
            LOGGER.trace("before sending request: no existing session cookie for {}", rootUri);

            Boolean doesHostSupportSessions = SESSION_SUPPORTED_CACHE.getIfPresent(rootUri);
            // Boolean.FALSE.equals treats a null (unknown) entry as not false, so unknown hosts
            // fall through to a login attempt.
            if(Boolean.FALSE.equals(doesHostSupportSessions)) {
                // we pretty much know for _sure_ this is a TC firmware endpoint that doesn't support sessions; just slap Basic auth on it
                LOGGER.trace("before sending request: sessions are not supported on {}, not starting a session", rootUri);
                LOGGER.trace("Activating the Beyoncés");
                return;
            }
            
            if(doesHostSupportSessions == null) {
                LOGGER.trace("before sending request: we don't know if sessions are supported on {}, trying to start a session", rootUri);
            }
            else {
                LOGGER.trace("before sending request: sessions are supported on {}, starting a session", rootUri);
            }

            // The returned id is not used here; startSession rechecks the cache and enforces the
            // attempt limit itself.
            startSession(request);
        }
        else {
            LOGGER.trace("before sending request: we already have a session for {}, not starting a new session.", rootUri);
            LOGGER.trace("Activating the Beyoncés");
        }
    }

    @Override
    public void filter(ClientRequestContext request, ClientResponseContext response) throws IOException {
        if(!isResponseAuthorized(response)) {
            // whatever failed, it may not be a session being invalid, but let's be on the safe side by making sure we don't carry an invalid session around
            for (String sessionCookieName : SESSION_COOKIE_NAMES) {
                // Removal uses the request URI as sent, not the https form used for the lookup.
                CookieMonster.remove(request.getClient(), sessionCookieName, request.getUri());
            }
        }

        // The parent's response handling runs after the cookies are gone, on every response.
        super.filter(request, response);
    }

    @Override
    public boolean isResponseAuthorized(ClientResponseContext response) {
        // The cast relies on Jersey's ClientResponse. The resolved URI is where any followed
        // redirects ended, so a bounce to /web/signin shows up here even when the final status is
        // 200.
        URI redirectedRequestUri = ((ClientResponse) response).getResolvedRequestUri();
        // The match is exact and case-sensitive, unlike the case-insensitive Location check in
        // startSession.
        boolean isRedirectToSignIn = UI_AUTH_PATH.equals(redirectedRequestUri.getPath());
        return !isRedirectToSignIn && super.isResponseAuthorized(response);
    }

    @Override
    public String startSession(ClientRequestContext request) {
        final URI rootUri = getRootUri(request.getUri());

        // Rechecked here because this public method can be reached without going through the
        // request filter above.
        Boolean doesHostSupportSessions = SESSION_SUPPORTED_CACHE.getIfPresent(rootUri);
        if(Boolean.FALSE.equals(doesHostSupportSessions)) {
            // we pretty much know for _sure_ this is a TC firmware endpoint that doesn't support sessions; just slap Basic auth on it
            LOGGER.warn("Almost tried to start a session on an endpoint that we know for sure doesn't support " +
                    "XMLAPI sessions, so not starting a session. Basic auth should take over from here.");
            return null;
        }

        final Client client = request.getClient();
        final URI authUri = rootUri.resolve(API_AUTH_PATH);
        // The attempt count rides on the login target's configuration, where it is set below; the
        // login request carries the incremented value, so a login that itself triggers this filter
        // counts up instead of looping. The first attempt is 1, and the 20th attempt fails.
        final int loginAttempts = 1 + Optional.fromNullable((Integer)request.getConfiguration().getProperty(LOGIN_ATTEMPTS_PROPERTY)).or(0);

        if(loginAttempts >= MAX_LOGIN_ATTEMPTS) {
            LOGGER.error("Too many session login attempts on {}, failing the request.", rootUri);
            throw new NotAuthorizedException("Too many login attempts", false);
        }

        Response response = null;
        try {
            LOGGER.trace("starting a session on {} (attempt #{})", rootUri, loginAttempts);
            // Basic auth is registered only on this login target, and the request is posted with
            // no body.
            response = client.target(authUri)
                    .register(HttpAuthenticationFeature.basic(username, password))
                    .property(LOGIN_ATTEMPTS_PROPERTY, loginAttempts)
                    .request().post(null);

            // A 302 to the sign-in page is thrown as NotFoundException, so it is handled like a
            // 404: the host is treated as having no session API.
            if (Response.Status.FOUND.getStatusCode() == response.getStatus() &&
                    response.getLocation() != null && UI_AUTH_PATH.equalsIgnoreCase(response.getLocation().getPath())) {
                throw new NotFoundException("TC7 redirected from missing CE XMLAPI session API to web sign in page");
            }
            if (Response.Status.NOT_FOUND.getStatusCode() == response.getStatus()) {
                throw new NotFoundException(response);
            }
            if (Response.Status.UNAUTHORIZED.getStatusCode() == response.getStatus()) {
                throw new NotAuthorizedException(response);
            }
            // NotFoundException and NotAuthorizedException extend WebApplicationException, so the
            // catch clauses below must keep the specific types first.
            if (Response.Status.Family.SUCCESSFUL != response.getStatusInfo().getFamily()) {
                throw new WebApplicationException(response);
            }

            // Only reached on a 2xx status, so only a successful login marks the host as
            // session-capable.
            SESSION_SUPPORTED_CACHE.put(rootUri, true);

            Cookie sessionIdCookie = null;
            for (String sessionCookieName : SESSION_COOKIE_NAMES) {
                // Cookies are parsed against the login URI with path "/", and the loop stops at
                // the first name present.
                sessionIdCookie = CookieMonster.parseResponseSetCookieHeader( authUri, response, sessionCookieName, "/");
                if(sessionIdCookie != null) break;
            }
            final String sessionId;
            if( sessionIdCookie != null) {
                sessionId = sessionIdCookie.getValue();
            } else {
                sessionId = "failed to parse cookie from response header, but it's in there";
            }

            LOGGER.debug("Created session on CE endpoint {}", rootUri);
            LOGGER.trace("Session cookie parsed from response: {}", sessionIdCookie != null);
            return sessionId;
        } catch (NotFoundException e) {
            LOGGER.trace("F/TE/TC firmware, so no XMLAPI session support, using Basic auth instead on {}", rootUri);
            SESSION_SUPPORTED_CACHE.put(rootUri, false);
            return "not_ce";
        }
        catch(NotAuthorizedException e) {
            LOGGER.trace("Failed to start session on endpoint {}: incorrect username or password", rootUri);
            // make sure these cookies are gone or next attempt might try with outdated invalid credentials
            for (String sessionCookieName : SESSION_COOKIE_NAMES) {
                CookieMonster.remove(client, sessionCookieName, request.getUri());
            }

            throw e;
        }
        catch(WebApplicationException e) {
            // "?" is logged when no response was obtained.
            LOGGER.error("HTTP {} error while starting session on {}", response != null ? response.getStatus() : "?", rootUri, e);
            throw e;
        }
        catch(ProcessingException e) {
            // Connection-level failures leave the cache unchanged and propagate to the caller.
            LOGGER.error("I/O error while starting session on {}", rootUri, e);
            throw e;
        }
        finally {
            // Runs on every path, including returns and rethrows; the cookie value is already read
            // by then.
            if(response != null) response.close();
        }
    }


    private static URI getRootUri(URI uri) {
        return uri.resolve("/");
    }

}
