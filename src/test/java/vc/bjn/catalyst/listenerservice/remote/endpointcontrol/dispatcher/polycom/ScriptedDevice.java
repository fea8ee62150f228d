/*
 * Serves canned HTTP replies on the loopback interface at a given port. The constructor groups its
 * varargs into fours and keys each group by its first string. A single root context handler
 * matches each incoming method and path against those keys. The server starts inside the
 * constructor, and close stops it.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

/**
 * A device for the error paths: it answers each request given as "METHOD /path" with the status,
 * content type and body that follow it, and any other request with 404.
 */
public final class ScriptedDevice implements AutoCloseable {

    private final HttpServer server;

    public ScriptedDevice(int port, String... requestStatusTypeBody) throws IOException {
        Map<String, String[]> replies = new HashMap<>();
        // Arguments must come in fours. For example, eight strings script two requests.
        for (int i = 0; i < requestStatusTypeBody.length; i += 4) {
            replies.put(requestStatusTypeBody[i], Arrays.copyOfRange(requestStatusTypeBody, i + 1, i + 4));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            // The key is built from the method and the path only, so a query string does not
            // affect the match.
            String[] reply = replies.getOrDefault(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(),
                    new String[] {"404", "text/plain", "Not Found"});
            byte[] body = reply[2].getBytes(StandardCharsets.UTF_8);
            // The request body is read in full before the reply is sent.
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", reply[1]);
            // A length of -1 tells HttpServer that no body follows, so an empty scripted body is
            // sent that way. Any other body gets its exact byte length.
            exchange.sendResponseHeaders(Integer.parseInt(reply[0]), body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges to finish, so a later device
        // can bind the port.
        server.stop(0);
    }
}
