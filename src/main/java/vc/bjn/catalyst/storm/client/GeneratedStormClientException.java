package vc.bjn.catalyst.storm.client;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;

/**
 * A failed call to the Relay API: either an answer with an error status ({@link #httpStatusCode} and the
 * body as {@link #errorMessage}) or no answer at all (status 0).
 */
public class GeneratedStormClientException extends Exception {

    private static final long serialVersionUID = 1L;

    /** The HTTP status Relay answered with, 0 when no answer arrived. */
    public final int httpStatusCode;

    /** The error text Relay sent, or the cause's message. */
    public final String errorMessage;

    /**
     * For a call that got no answer, e.g. a refused connection or an unreadable body.
     */
    public GeneratedStormClientException(Throwable cause) {
        // cause must not be null. errorMessage is null when the cause has no message.
        this(0, cause.getMessage(), cause);
    }

    private GeneratedStormClientException(int httpStatusCode, String errorMessage, Throwable cause) {
        super("Relay call failed (status " + httpStatusCode + "): " + errorMessage, cause);
        this.httpStatusCode = httpStatusCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Takes the status and the error body from the answer the exception carries.
     */
    public static GeneratedStormClientException fromWebApplicationException(WebApplicationException e) {
        String body = null;
        try {
            // readEntity throws IllegalStateException when the response is closed or already
            // consumed, and ProcessingException when the body cannot be read.
            body = e.getResponse().readEntity(String.class);
        } catch (IllegalStateException | ProcessingException unreadable) {
            // no body to read: the exception's own message stands in
        }
        // A blank body falls back to the exception's message.
        return new GeneratedStormClientException(e.getResponse().getStatus(),
                body == null || body.trim().isEmpty() ? e.getMessage() : body.trim(), e);
    }
}
