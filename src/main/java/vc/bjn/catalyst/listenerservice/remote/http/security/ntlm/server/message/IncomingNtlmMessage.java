/*
 * Base for NTLM messages read from an HTTP header. The constructor strips a leading "NTLM "
 * prefix, Base64-decodes the rest and passes a little-endian parser to the subclass's parse before
 * the constructor returns.
 */
package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.message;

import java.nio.ByteOrder;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vc.bjn.catalyst.listenerservice.data.codec.ByteArrayParser;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.exceptions.ParsingException;

public abstract class IncomingNtlmMessage extends NtlmMessage {

    private static final Logger LOGGER = LoggerFactory.getLogger(IncomingNtlmMessage.class);

    public IncomingNtlmMessage(final String headerValue, final int messageType, final Charset defaultCharset)
            throws ParsingException {
        super(messageType);
        final byte[] headerValueBytes = IncomingNtlmMessage.getHeaderValueBytes(headerValue);
        try (ByteArrayParser parser = new ByteArrayParser(headerValueBytes, ByteOrder.LITTLE_ENDIAN, defaultCharset)) {
            IncomingNtlmMessage.LOGGER.trace("parsing message of type {} using charset {}", messageType,
                    defaultCharset);
            // parse runs inside the superclass constructor, before subclass field initializers, so
            // a subclass field with an initializer would overwrite what parse stored.
            parse(parser);
        }
    }

    protected static final byte[] getHeaderValueBytes(final String headerValue) {
        return NtlmMessage.BASE64.decode(headerValue.replaceFirst("^NTLM ", ""));
    }

    protected abstract void parse(ByteArrayParser parser) throws ParsingException;

}
