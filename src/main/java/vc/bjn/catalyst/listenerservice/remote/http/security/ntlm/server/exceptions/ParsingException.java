package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.exceptions;

/**
 * A received binary message could not be read: it is too short, or a field holds what it must not.
 */
public class ParsingException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParsingException(final String message) {
        super(message);
    }

    public ParsingException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * A reference to a field of the message has length 0, so the field is absent.
     */
    public static class EmptyReference extends ParsingException {

        private static final long serialVersionUID = 1L;

        public EmptyReference(final String message) {
            super(message);
        }
    }
}
