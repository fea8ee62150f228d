/*
 * Stand-in, not the real cloud service: a small HTTP server on this machine that plays the cloud REST
 * API (api.uri) from the files of a data folder, so the program runs without the cloud.
 *   java -cp ... standin.CloudStandIn <port> <dataDir>
 * GET a/b/c answers <dataDir>/a/b/c.json; with query parameters, the elements of that JSON array whose
 * fields equal them (GET a/b?x=1 -> the elements of a/b.json with "x": 1). A path naming a file itself
 * (macro scripts, the update manifest) answers that file, with Last-Modified, Cache-Control and 304.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class CloudStandIn implements AutoCloseable {

    /** How long clients may keep a served file before asking again. */
    static final int MAX_AGE_SECONDS = 300;

    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer server;
    private final Path dataDir;

    private CloudStandIn(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves the data folder on the loopback port until closed. */
    public static CloudStandIn start(int port, Path dataDir) throws IOException {
        return new CloudStandIn(port, dataDir);
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Cloud stand-in on http://127.0.0.1:" + args[0] + "/api/ serving " + args[1]);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "Only GET is served".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // normalize() folds "api/../ciscomacros" into "ciscomacros".
            URI uri = exchange.getRequestURI().normalize();
            Path file = dataDir.resolve(uri.getPath().replaceFirst("^/+", "")).normalize();
            Path json = file.resolveSibling(file.getFileName() + ".json");
            if (!file.startsWith(dataDir) || file.equals(dataDir)) {
                notFound(exchange, uri);
            } else if (Files.isRegularFile(file)) {
                sendFile(exchange, file);
            } else if (Files.isRegularFile(json)) {
                JsonNode node = JSON.readTree(json.toFile());
                if (uri.getRawQuery() != null && node.isArray()) {
                    node = select((ArrayNode) node, uri.getRawQuery());
                }
                send(exchange, 200, "application/json", JSON.writeValueAsBytes(node));
            } else {
                notFound(exchange, uri);
            }
        }
    }

    /** The elements whose fields equal every parameter of the query. */
    private static ArrayNode select(ArrayNode elements, String rawQuery) {
        ArrayNode selected = JSON.createArrayNode();
        for (JsonNode element : elements) {
            boolean matches = true;
            for (String parameter : rawQuery.split("&")) {
                String[] nameValue = parameter.split("=", 2);
                JsonNode field = element.get(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8));
                String value = nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "";
                matches &= field != null && field.isValueNode() && field.asText().equals(value);
            }
            if (matches) {
                selected.add(element);
            }
        }
        return selected;
    }

    private static void sendFile(HttpExchange exchange, Path file) throws IOException {
        Instant modified = Files.getLastModifiedTime(file).toInstant().truncatedTo(ChronoUnit.SECONDS);
        exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(modified.atZone(ZoneOffset.UTC)));
        exchange.getResponseHeaders().set("Cache-Control", "max-age=" + MAX_AGE_SECONDS);
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null) {
            try {
                if (!modified.isAfter(ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant())) {
                    exchange.sendResponseHeaders(304, -1);
                    return;
                }
            } catch (DateTimeParseException e) {
                // an unreadable date asks for the whole file
            }
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".json") ? "application/json" : name.endsWith(".js") ? "application/javascript" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file));
    }

    private static void notFound(HttpExchange exchange, URI uri) throws IOException {
        send(exchange, 404, "text/plain", ("No such resource: " + uri.getPath()).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
