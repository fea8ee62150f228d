/*
 * Stand-in support, not a real device: the shared part of the plain-HTTP device stand-ins
 * (Mesh service, Tely, StarLeaf, Sony, Yealink). It serves HTTP on 127.0.0.1 with the JDK's
 * server, one request at a time, and keeps the call state every such device has.
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public abstract class HttpDevice implements AutoCloseable {

    /** In a call or not, the number dialled last, microphone muted or not. */
    public volatile boolean inCall;
    public volatile String dialled;
    public volatile boolean muted;

    protected final ObjectMapper json = new ObjectMapper();

    private final HttpServer server;

    protected HttpDevice(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::exchange);
        server.start();
    }

    /** A request: method, path, header lookup, query and form parameters (decoded) and raw body. */
    protected static final class Request {
        final String method;
        final String path;
        final Map<String, String> params = new HashMap<>();
        final String body;
        final HttpExchange exchange;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            decode(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                decode(body);
            }
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        private void decode(String encoded) {
            if (encoded == null || encoded.isEmpty()) {
                return;
            }
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
    }

    /** A reply: status, content type and body. */
    protected static final class Reply {
        final int status;
        final String type;
        final String body;

        Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    protected abstract Reply answer(Request request) throws Exception;

    protected Reply json(Object value) throws IOException {
        return new Reply(200, "application/json", json.writeValueAsString(value));
    }

    protected static Reply text(String body) {
        return new Reply(200, "text/plain", body);
    }

    protected static Reply error(int status, String message) {
        return new Reply(status, "text/plain", message);
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = answer(new Request(exchange));
        } catch (Exception e) {
            reply = error(500, e.toString());
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
