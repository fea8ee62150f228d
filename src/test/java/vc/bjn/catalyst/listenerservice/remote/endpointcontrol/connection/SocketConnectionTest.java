/*
 * Tests SocketConnection against a local ServerSocket bound to a free port, with the endpoint
 * built from the loopback address and that port. The first test runs a thread that answers each
 * carriage-return-terminated request with a numbered echo, and checks that each call returns
 * exactly one reply. The second test only checks that a MESH endpoint with an address and port
 * opens a connection. The server socket and the connection are both closed by try-with-resources.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.data.entity.Endpoint;

class SocketConnectionTest {

    @Test
    void readsEachReplyUpToTheTerminator() throws Exception {
        // Port 0 lets the system choose a free port, which getLocalPort later hands to the
        // endpoint.
        try (ServerSocket device = new ServerSocket(0)) {
            // Answers each \r-terminated request with "<count>:<request>\r".
            new Thread(() -> {
                try (Socket socket = device.accept()) {
                    InputStream in = socket.getInputStream();
                    StringBuilder request = new StringBuilder();
                    int count = 0;
                    // Reads one byte at a time until the client closes its side. Bytes other than
                    // \r are buffered as the current request.
                    for (int b; (b = in.read()) != -1; ) {
                        if (b != '\r') {
                            request.append((char) b);
                        } else {
                            // The count is incremented before use, so INIT gets 1:INIT\r and
                            // STATUS gets 2:STATUS\r.
                            socket.getOutputStream().write((++count + ":" + request + "\r").getBytes(StandardCharsets.US_ASCII));
                            // Emptying the buffer keeps the first request's text out of the second
                            // reply.
                            request.setLength(0);
                        }
                    }
                } catch (java.io.IOException e) {
                    // the client side fails the test
                }
            }).start();

            Endpoint endpoint = new Endpoint();
            endpoint.setControlProtocol(ControlProtocol.RADVISION_TCP_SCOPIA);
            endpoint.setIpAddress("127.0.0.1");
            endpoint.setPort(device.getLocalPort());
            try (SocketConnection connection = new SocketConnection()) {
                // Setting \r as the terminator before open and call lets each call return the
                // reply up to and including the \r, as the two assertions show.
                connection.setTerminator("\r".getBytes(StandardCharsets.US_ASCII));
                connection.open(endpoint);
                assertEquals("1:INIT\r", connection.call("INIT\r"));
                assertEquals("2:STATUS\r", connection.call("STATUS\r"));
            }
        }
    }

    @Test
    void aMeshWithAnAddressButNoMeshBaseUriIsReachedAtItsAddress() throws Exception {
        try (ServerSocket device = new ServerSocket(0)) {
            Endpoint endpoint = new Endpoint();
            endpoint.setControlProtocol(ControlProtocol.MESH);
            endpoint.setIpAddress("127.0.0.1");
            endpoint.setPort(device.getLocalPort());
            try (SocketConnection connection = new SocketConnection()) {
                connection.open(endpoint);
                // No request is sent, so this test passes as soon as the connection is open.
                assertTrue(connection.isConnected());
            }
        }
    }
}
