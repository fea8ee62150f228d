package vc.bjn.catalyst.listenerservice.logging;

import java.nio.charset.StandardCharsets;

import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.http.HttpProbe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the bytes of every HTTP request and response the server receives and sends (after TLS
 * decryption), when the system property {@code log.http} is true.
 */
public class Slf4jGrizzlyHttpWireProbe extends HttpProbe.Adapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(Slf4jGrizzlyHttpWireProbe.class);

    /**
     * Whether wire logging is on: the system property {@code log.http} is "true".
     */
    public static boolean isEnabled() {
        // Boolean.getBoolean reads a system property, not an environment variable. Only "true", in
        // any case, turns logging on; an absent property or any other value gives false.
        return Boolean.getBoolean("log.http");
    }

    @Override
    public void onDataReceivedEvent(final Connection connection, final Buffer buffer) {
        // ISO-8859-1 maps each byte to one character, so any body, binary or not UTF-8, is logged
        // byte for byte and never fails to decode.
        LOGGER.info("{} >>\n{}", connection.getPeerAddress(), buffer.toStringContent(StandardCharsets.ISO_8859_1));
    }

    @Override
    public void onDataSentEvent(final Connection connection, final Buffer buffer) {
        LOGGER.info("{} <<\n{}", connection.getPeerAddress(), buffer.toStringContent(StandardCharsets.ISO_8859_1));
    }
}
