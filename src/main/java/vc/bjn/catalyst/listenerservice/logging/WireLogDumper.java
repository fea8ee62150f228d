package vc.bjn.catalyst.listenerservice.logging;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.core.Form;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client filter that keeps the text of the last HTTP request and response made on the current
 * thread, for error reports ({@link #dumpRequest()}, {@link #dumpResponse()}), and logs both when
 * wire logging ({@code log.http}) is on.
 */
public final class WireLogDumper implements ClientRequestFilter, ClientResponseFilter {

    private static final Logger LOGGER = LoggerFactory.getLogger(WireLogDumper.class);

    /**
     * These are per thread, so requests running on other threads never overwrite each other's
     * dumps. A value stays on its thread until that thread's next request.
     */
    private static final ThreadLocal<String> LAST_REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<String> LAST_RESPONSE = new ThreadLocal<>();

    private final boolean logging;

    public WireLogDumper(boolean logging) {
        this.logging = logging;
    }

    /**
     * @return the last request sent on this thread, or null
     */
    public static String dumpRequest() {
        return LAST_REQUEST.get();
    }

    /**
     * @return the response to the last request sent on this thread, or null if none came
     */
    public static String dumpResponse() {
        return LAST_RESPONSE.get();
    }

    @Override
    public void filter(ClientRequestContext request) {
        StringBuilder dump = new StringBuilder(request.getMethod()).append(' ').append(request.getUri()).append('\n');
        appendHeaders(dump, request.getStringHeaders());
        Object entity = request.getEntity();
        // Form bodies are shown as their parameter map and text bodies as they are. Any other
        // entity type leaves only the request line and headers in the dump.
        if (entity instanceof Form) {
            dump.append('\n').append(((Form) entity).asMap());
        } else if (entity instanceof CharSequence) {
            dump.append('\n').append(entity);
        }
        LAST_REQUEST.set(dump.toString());
        // This clears the previous request's response, so dumpResponse never pairs an old response
        // with this request. It stays null until this request gets one.
        LAST_RESPONSE.remove();
        if (logging) {
            LOGGER.info(">> {}", dump);
        }
    }

    @Override
    public void filter(ClientRequestContext request, ClientResponseContext response) throws IOException {
        StringBuilder dump = new StringBuilder().append(response.getStatus()).append(' ')
                .append(response.getStatusInfo().getReasonPhrase()).append('\n');
        appendHeaders(dump, response.getHeaders());
        if (response.hasEntity()) {
            // The body is read here and put back, so the caller still gets all of it.
            byte[] body = IOUtils.toByteArray(response.getEntityStream());
            response.setEntityStream(new ByteArrayInputStream(body));
            // The body is always decoded as UTF-8, whatever charset the response declares. Bytes
            // that are not valid UTF-8 become replacement characters.
            dump.append('\n').append(new String(body, StandardCharsets.UTF_8));
        }
        LAST_RESPONSE.set(dump.toString());
        if (logging) {
            LOGGER.info("<< {} {}\n{}", request.getMethod(), request.getUri(), dump);
        }
    }

    /**
     * Headers appear in the map's iteration order. A header with several values is written on one
     * line, joined by ", ".
     */
    private static void appendHeaders(StringBuilder dump, Map<String, List<String>> headers) {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            // Credentials are not kept.
            String value = "Authorization".equalsIgnoreCase(header.getKey()) ? "(hidden)" : String.join(", ", header.getValue());
            dump.append(header.getKey()).append(": ").append(value).append('\n');
        }
    }
}
