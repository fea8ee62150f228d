/*
 * Stand-in, not a real device: a Scopia XT endpoint's AT command API on a plain TCP socket. A frame
 * is 0xAA 0xAA, a 4-byte big-endian body length, then "AT[" + mode + family + sub type + data + CR;
 * a bare OK is 0xAA 0xAA 00 00 00 03 "OK" CR. Each command frame gets one reply frame, computed from
 * the device's state. Option "SIP" makes the device report SIP signalling (H.323 otherwise).
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.Collectors;

public final class ScopiaDevice implements AutoCloseable {

    private static final byte[] OK = {(byte) 0xAA, (byte) 0xAA, 0, 0, 0, 3, 'O', 'K', '\r'};

    /** In a call or not, the number dialled last, microphone muted or not. */
    public volatile boolean inCall;
    public volatile String dialled;
    public volatile boolean muted;
    /** Signalling digit of the last dial ("6" SIP, "1" H.323). */
    public volatile String dialProtocol;
    /** Management server address last configured, null when cleared to 000.000.000.000. */
    public volatile String managementServer;

    private final boolean sip;
    private final ServerSocket server;
    private final Thread acceptor;

    private ScopiaDevice(int port, boolean sip) throws IOException {
        this.sip = sip;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "scopia-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Only the option "SIP" has an effect; any other option is ignored.
     */
    public static ScopiaDevice start(int port, String... options) throws Exception {
        return new ScopiaDevice(port, Arrays.asList(options).contains("SIP"));
    }

    private void serve(Socket socket) {
        try (Socket s = socket; DataInputStream in = new DataInputStream(s.getInputStream())) {
            OutputStream out = s.getOutputStream();
            while (in.read() == 0xAA && in.read() == 0xAA) {
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                byte[] reply = reply(new String(body, StandardCharsets.US_ASCII));
                if (reply == null) {
                    return;
                }
                out.write(reply);
            }
        } catch (IOException e) {
            // connection gone
        }
    }

    /** The reply to one command body, or null to hang up on a malformed one. */
    private synchronized byte[] reply(String body) {
        if (body.length() < 7 || !body.startsWith("AT[C") || !body.endsWith("\r")) {
            return null;
        }
        String type = body.substring(4, 6);
        String data = body.substring(6, body.length() - 1);
        switch (type) {
            case "II": // init protocol
            case "IE": // end protocol
                return OK;
            case "CS": // connection status: signalling digit, then 01 in a call or 02 idle
                return frame('R', type, (sip ? "1" : "5") + (inCall ? "01" : "02"));
            case "CD": // make a call: line, call type, signalling digit, number
                if (inCall || data.length() < 4) {
                    return frame('E', type, "");
                }
                inCall = true;
                muted = false;
                dialProtocol = data.substring(2, 3);
                dialled = data.substring(3);
                return OK;
            case "CH": // disconnect
                if (!inCall) {
                    return frame('E', type, "");
                }
                inCall = false;
                return OK;
            case "MG": // get mute
                return frame('R', type, muted ? "1" : "0");
            case "MS": // set mute
                muted = "1".equals(data);
                return OK;
            case "RS": // management configuration: "G", "0" (manual), ddd.ddd.ddd.ddd, reserved
                String address = Arrays.stream(data.substring(2, 17).split("\\."))
                        .map(part -> String.valueOf(Integer.parseInt(part))).collect(Collectors.joining("."));
                managementServer = "0.0.0.0".equals(address) ? null : address;
                return OK;
            // Any command type not listed gets an error frame, including ones a real endpoint's
            // API supports.
            default:
                return frame('E', type, "");
        }
    }

    private static byte[] frame(char mode, String type, String data) {
        byte[] body = ("AT[" + mode + type + data + "\r").getBytes(StandardCharsets.US_ASCII);
        return ByteBuffer.allocate(6 + body.length).put((byte) 0xAA).put((byte) 0xAA).putInt(body.length).put(body).array();
    }

    @Override
    public void close() throws Exception {
        server.close();
        acceptor.join(); // the socket is released only once the blocked accept returns
    }
}
