/*
 * Base for dispatchers that control endpoints over HTTP. getCallState opens one auto-closing
 * client per call and asks the subclass for a state object through fetchEndpointState. It then
 * hands that same client and state to the subclass hooks for call activity, mute state,
 * active-call info and system details. System details are fetched at most once per cache window
 * per endpoint. The default fetch returns null, so subclasses that don't override it must accept a
 * null state in every hook. transformHttpException maps JAX-RS and connection failures to
 * listener-service exception kinds, attaching wire-log dumps when an HTTP exchange took place.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutionException;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.ServerErrorException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.glassfish.jersey.client.AutoCloseableClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.logging.WireLogDumper;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.EndpointTargetFactory;

/**
 * Abstract implementation of Dispatcher for HTTP control protocols
 *
 * @param <EndpointState>
 */
public abstract class AbstractHttpDispatcher<EndpointState> extends AbstractDispatcher {

    /**
     * Supplies the HTTP client that getCallState opens for each state query.
     */
    @Autowired
    protected EndpointTargetFactory endpointTargetFactory;

    /**
     * Basic implementation of getCallState, by fetching device state (if the vendor supports it),
     * and calling the relevant transformation methods.
     * @param endpoint
     * @return
     * @throws ListenerServiceException.ExternalSystemException
     */
    @Override
    public CallState getCallState(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {

        // Try-with-resources closes the client even when a hook throws, and no client outlives one
        // getCallState call.
        try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {

            CallState callState = new CallState();

            // Fetched once and passed to every hook, so a single device request can answer all of
            // them. It may be null when the subclass keeps the default fetch.
            EndpointState endpointState = fetchEndpointState(endpoint, client);

            callState.setCallActive(isCallActive(endpoint, client, endpointState));
            callState.setMicrophoneMuted(isMicrophoneMuted(endpoint, client, endpointState));

            // Active-call info is only requested during a call, so callActiveInfo stays unset when
            // the endpoint is idle.
            if (callState.isCallActive()) {
                callState.setCallActiveInfo(getCallActiveInfo(endpoint, client, endpointState));
            }

            // shouldGetSystemDetails caches the endpoint as soon as it returns true. If
            // getSystemDetails then throws, system details are not retried until the entry
            // expires, ten minutes after the write.
            if (super.shouldGetSystemDetails(endpoint)) {
                CallState systemDetails = getSystemDetails(endpoint, client, endpointState);

                // A null result leaves the three fields unset. Only model name, software version
                // and release date are copied from the returned CallState.
                if (systemDetails != null) {
                    callState.setSystemModelName(systemDetails.getSystemModelName());
                    callState.setSoftwareVersion(systemDetails.getSoftwareVersion());
                    callState.setSoftwareReleaseDate(systemDetails.getSoftwareReleaseDate());
                }
            }

            return callState;
        }
    }

    /**
     * Default hook with no device request. Override it when one status query can feed several
     * hooks.
     */
    public EndpointState fetchEndpointState(Endpoint endpoint, Client client) throws ListenerServiceException.ExternalSystemException {
        return null;
    }

    public abstract boolean isCallActive(Endpoint endpoint, Client client, EndpointState endpointState) throws ListenerServiceException.ExternalSystemException;

    public abstract String getCallActiveInfo(Endpoint endpoint, Client client, EndpointState endpointState) throws ListenerServiceException.ExternalSystemException;

    public abstract boolean isMicrophoneMuted(Endpoint endpoint, Client client, EndpointState endpointState) throws ListenerServiceException.ExternalSystemException;

    public abstract CallState getSystemDetails(Endpoint endpoint, Client client, EndpointState endpointState) throws ListenerServiceException.ExternalSystemException;

    /**
     * Transforms an HTTP error into something friendlier for diagnosis
     */
    public static ListenerServiceException.ExternalSystemException transformHttpException(Exception e, Endpoint endpoint) {

        //if we're doing async requests, retrieve the actual cause rather than the exception wrapper
        if (e instanceof ExecutionException && e.getCause() != null) {
            // A Future's ExecutionException wraps the real failure. Only one level is unwrapped.
            e = (Exception) e.getCause();
        }

        try {
            // Rethrowing dispatches by type through the catch clauses, so their order matters.
            // Forbidden and NotAuthorized are ClientErrorException subtypes, and client and server
            // errors are WebApplicationException subtypes. For example, 403 gives
            // AuthenticationFailed, 404 gives IncorrectlyProvisioned and 503 gives Unavailable.
            throw e;
        }
        catch (ForbiddenException | NotAuthorizedException _e) {
            // Reports the username and only whether a password is set, never the password itself.
            return new ListenerServiceException.AuthenticationFailed(_e, endpoint, endpoint.getUsername(), StringUtils.hasText(endpoint.getPassword()), WireLogDumper.dumpRequest(), WireLogDumper.dumpResponse());
        }
        catch (ClientErrorException _e) {
            return new ListenerServiceException.IncorrectlyProvisioned(_e.getMessage(), _e, endpoint, WireLogDumper.dumpRequest(), WireLogDumper.dumpResponse());
        }
        catch (ServerErrorException _e) {
            return new ListenerServiceException.Unavailable(_e.getMessage(), _e, endpoint, WireLogDumper.dumpRequest(), WireLogDumper.dumpResponse());
        }
        catch (WebApplicationException _e) {
            return new ListenerServiceException.ExternalSystemResponseException(_e.getMessage(), _e, endpoint, WireLogDumper.dumpRequest(), WireLogDumper.dumpResponse());
        }
        catch (ProcessingException _e) {

            // ProcessingException covers failures with no HTTP response. The cause from the Apache
            // connector decides between a timeout and an unreachable host.
            Throwable cause = _e.getCause();
            if (cause instanceof ConnectTimeoutException || cause instanceof SocketTimeoutException) {
                return new ListenerServiceException.ExternalSystemTimedOut(cause.getMessage(), cause, endpoint);
            } else if (cause instanceof HttpHostConnectException) {
                return new ListenerServiceException.ExternalSystemUnreachable(cause.getMessage(), cause, endpoint);
            } else if (cause instanceof NoRouteToHostException) {
                return new ListenerServiceException.ExternalSystemUnreachable(cause.getMessage(), cause, endpoint);
            }
            // Any other processing failure has no response to dump, so both wire logs are null.
            return new ListenerServiceException.ExternalSystemResponseException(_e.getMessage(), _e, endpoint, null, null);
        }
        catch (EncryptionException _e) {
            // A stored password that fails to decrypt is reported as an authentication failure.
            return new ListenerServiceException.AuthenticationFailed(_e, endpoint, endpoint.getUsername(), StringUtils.hasText(endpoint.getPassword()), null, null);
        }
        catch (Exception _e) {
            // Catch-all result: keeps only the message, without endpoint or cause.
            return new ListenerServiceException.ExternalSystemException(_e.getMessage());
        }
    }
}
