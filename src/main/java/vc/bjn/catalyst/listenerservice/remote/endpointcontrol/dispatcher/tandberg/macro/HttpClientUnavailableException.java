package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.macro;

/**
 * Thrown when an endpoint has no HttpClient for macros to use.
 */
public class HttpClientUnavailableException extends Exception {
    /**
     * Carries no message or cause; the type alone tells the caller what happened.
     */
    private static final long serialVersionUID = 1L;
}
