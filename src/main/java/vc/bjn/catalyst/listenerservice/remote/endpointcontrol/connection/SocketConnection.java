package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.HexDump;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.WriterOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * {@link EndpointConnection} for TCP sockets.
 */
@Component
@Scope("prototype")
@Profile("default")
public class SocketConnection implements EndpointConnection {

    private static final Logger LOGGER = LoggerFactory.getLogger(SocketConnection.class);

    /**
     * A static request counter used to tell requests apart in trace logs.
     */
    private static final AtomicLong REQUEST_COUNTER = new AtomicLong();

    /**
     * Open socket, closed when {@link #close()} is called.
     */
    private final Socket socket;

    /**
     * The current endpoint that the socket is opened to.
     */
    private Endpoint endpoint;

    /**
     * Bytes that mark the end of a reply when reading received data
     * off the wire. If null, replies are read until the end of the
     * socket's input stream.
     */
    private byte[] terminator;

    /**
     * The character set used for encoding outgoing messages and
     * decoding received messages.
     */
    private Charset characterSet = StandardCharsets.UTF_8;

    /**
     * Default constructor.
     */
    public SocketConnection() {
        // Each prototype instance owns a single socket. Once it is closed it cannot be
        // reconnected, so reuse needs a new bean.
        super();
        this.socket = new Socket();
    }

    @Override
    public String open(Endpoint endpoint) throws ListenerServiceException.Unavailable {
        InetSocketAddress socketAddress = null;

        try {
            socketAddress = getSocketAddress(endpoint);

            LOGGER.trace("Opening TCP socket to {}:{}", socketAddress.getHostString(), socketAddress.getPort());
            // Connect timeout is 2000 ms; a reply that does not arrive within 10 s fails the call.
            socket.connect(socketAddress, 2000);
            socket.setSoTimeout(10_000);
            LOGGER.trace("Opened TCP socket to {}:{}", socketAddress.getHostString(), socketAddress.getPort());

            // The endpoint is stored only after a successful connect, so error reports from call()
            // refer to it.
            this.endpoint = endpoint;

            // Always returns null.
            return null;

        } catch (final IOException e) {
            // The command string is added only if address resolution succeeded before the failure.
            String commandString = null;
            if (socketAddress != null) {
                commandString = "socket.connect(\"" + socketAddress.toString() + "\")";
            }

            throw new ListenerServiceException.Unavailable("socket connection failed: " + e.getMessage(), e, endpoint, commandString, null);
        }
    }

    @Override
    public String call(String request) throws ListenerServiceException.ExternalSystemResponseException {
        byte[] requestBytes = request.getBytes(characterSet);
        byte[] responseBytes = call(requestBytes);
        return new String(responseBytes, characterSet);
    }

    /**
     * Writes the whole request, then blocks until the terminator or end of stream. With no
     * terminator set, it waits for the peer to close its output. A wait of over 10 s for the
     * next bytes fails the call.
     */
    public byte[] call(byte[] request) throws ListenerServiceException.ExternalSystemResponseException {
        try {
            final long requestId = getRequestId();
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("tcp-outgoing-{} >> {}", requestId, hexDump(request));
            }

            socket.getOutputStream().write(request);

            byte[] response = CommandLineConnectionHelpers.readUntilTerminator(socket.getInputStream(), terminator);

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("tcp-outgoing-{} << {}", requestId, hexDump(response));
            }

            return response;

        } catch (IOException e) {
            // The request is decoded back to text so the exception can report what was sent.
            throw new ListenerServiceException.ExternalSystemResponseException(e.getMessage(), e, endpoint, new String(request, characterSet), null);
        }
    }

    @Override
    public void close() {
        IOUtils.closeQuietly(socket);

        endpoint = null;

        // The remote address can still be read after closing, as long as the socket had connected,
        // so the log line runs after close.
        InetSocketAddress socketAddress = (InetSocketAddress) socket.getRemoteSocketAddress();
        if (socketAddress != null) {
            LOGGER.trace("Closed TCP socket to {}:{}", socketAddress.getHostString(), socketAddress.getPort());
        }
    }


    @Override
    public boolean isConnected() {
        return socket.isConnected() && !socket.isClosed();
    }


    /*
     *
     * Internal helper methods.
     *
     */

    InetSocketAddress getSocketAddress(Endpoint endpoint) throws UnknownHostException {
        ControlProtocol controlProtocol = endpoint.getControlProtocol();

        String hostname = endpoint.getIpAddress();
        Integer port = endpoint.getPort();
        URI meshBaseUri = null;

        if (controlProtocol == ControlProtocol.MESH && endpoint.getMeshBaseUri() != null) {
            // Meshes may parse the MBU to extract what the hostname and port should be, if not provisioned
            try {
                // The URI is used only for MESH endpoints. A value that is absent or cannot be
                // parsed is treated as missing.
                meshBaseUri = new URI(endpoint.getMeshBaseUri());
            } catch (URISyntaxException e) {
                // Not a MBU
            }
        }

        if (hostname == null) {
            if (meshBaseUri == null) {
                throw new UnknownHostException(
                        "neither IP address nor Mesh Base URI were provisioned for " + endpoint.getName() + ", unable to ping");
            }

            hostname = meshBaseUri.getHost();
        }

        if ((port == null) && (meshBaseUri != null)) {
            port = meshBaseUri.getPort();
            // URI.getPort returns -1 when the URI has no port, so -1 counts as not provided.
            if (port == -1) {
                port = null;
            }
        }

        if (port == null) {
            if (controlProtocol != null) {
                port = controlProtocol.getDefaultControlPort();
            } else {
                port = 80;
            }
        }
        return new InetSocketAddress(hostname, port);
    }

    /*
     *
     * Getters setters
     *
     */

    public Charset getCharacterSet() {
        return characterSet;
    }

    public void setCharacterSet(Charset characterSet) {
        this.characterSet = characterSet;
    }

    public byte[] getTerminator() {
        // Throws NullPointerException when no terminator has been set. Both accessors copy the
        // array so callers cannot share it.
        return Arrays.copyOf(terminator, terminator.length);
    }

    public void setTerminator(byte[] terminator) {
        // A null argument throws, so once a terminator is set it cannot be cleared back to
        // read-until-end mode through this method.
        this.terminator = Arrays.copyOf(terminator, terminator.length);
    }


    /*
     *
     * Tracing helpers
     *
     */

    protected static final long getRequestId() {
        // IDs are unique across all instances in the JVM and start at 0.
        return REQUEST_COUNTER.getAndIncrement();
    }


    private static String hexDump(byte[] data) {
        // HexDump rejects an empty array, so an empty reply is logged as empty.
        if (data.length == 0) {
            return "";
        }
        // The capacity is only a size hint for a multi-line hex dump. Trailing whitespace is
        // trimmed for the log.
        final StringWriter destinationString = new StringWriter(5 * data.length);
        try (final OutputStream writerStream = new WriterOutputStream(destinationString, Charset.defaultCharset())) {
            HexDump.dump(data, 0, writerStream, 0);
        } catch (final IOException e) {
            return "Failed to dump bytes to hex string: " + e.getMessage();
        }
        return destinationString.toString().trim();
    }

}
