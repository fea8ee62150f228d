/*
 * Stand-in for a Cisco IX room endpoint, not a real device: an SSH shell on 127.0.0.1:22 with the
 * "<user>:" prompt that answers "call start <number>", "call end" and "call state" from the call it
 * keeps, and on the given port the SOAP calendar service (plain HTTP) at
 * /cgi-bin/tbcss/CalendarService, which checks the Authentication header (admin, Base64 of secret)
 * and keeps the meetings it was asked to display.
 */
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CiscoIxDevice extends HttpDevice {

    /** The SSH port the dispatcher always uses. */
    public static final int SSH_PORT = 22;

    private static final String USERNAME = "admin";
    private static final String SOAP_PATH = "/cgi-bin/tbcss/CalendarService";

    /** The meetings on display, each as its element texts by name. */
    public final List<Map<String, String>> meetings = new ArrayList<>();

    private volatile String password = "secret";
    private final SshServer sshServer;

    private CiscoIxDevice(int soapPort) throws IOException {
        super(soapPort);
        sshServer = SshServer.setUpDefaultServer();
        sshServer.setHost("127.0.0.1");
        sshServer.setPort(SSH_PORT);
        sshServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshServer.setPasswordAuthenticator((user, pass, session) -> USERNAME.equals(user) && password.equals(pass));
        sshServer.setShellFactory(channel -> new Shell());
        try {
            sshServer.start();
        } catch (IOException e) {
            super.close();
            throw e;
        }
    }

    /** Starts the device with its calendar service on the port; no options. */
    public static CiscoIxDevice start(int soapPort, String... options) throws IOException {
        return new CiscoIxDevice(soapPort);
    }

    /** Changes the password the device takes over SSH and SOAP. */
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    protected synchronized Reply answer(Request request) throws Exception {
        if (!request.path.equals(SOAP_PATH) || !request.method.equals("POST")) {
            return error(404, "Not found");
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element envelope = factory.newDocumentBuilder()
            .parse(new ByteArrayInputStream(request.body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        Element authentication = child(child(envelope, "Header"), "Authentication");
        String givenPassword = authentication == null ? null : new String(
            Base64.getDecoder().decode(child(authentication, "PassWord").getTextContent()), StandardCharsets.UTF_8);
        if (authentication == null || !USERNAME.equals(child(authentication, "UserName").getTextContent())
            || !password.equals(givenPassword)) {
            return new Reply(500, "text/xml", "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/"
                + "envelope/\"><soapenv:Body><soapenv:Fault><faultcode>soapenv:Client</faultcode>"
                + "<faultstring>Authentication failed</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>");
        }
        Element display = child(child(envelope, "Body"), "SendCalendarDisplay");
        meetings.clear();
        for (Node entry = display.getFirstChild(); entry != null; entry = entry.getNextSibling()) {
            if ("CalendarEntry".equals(entry.getLocalName())) {
                Map<String, String> fields = new LinkedHashMap<>();
                for (Node field = entry.getFirstChild(); field != null; field = field.getNextSibling()) {
                    fields.put(field.getLocalName(), field.getTextContent());
                }
                meetings.add(fields);
            }
        }
        return new Reply(200, "text/xml", "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/"
            + "envelope/\"><soapenv:Body><SendCalendarDisplayResponse xmlns=\"" + display.getNamespaceURI()
            + "\"><Parameters><ResponseCode>1</ResponseCode><ResponseString>" + meetings.size()
            + " meetings displayed</ResponseString></Parameters></SendCalendarDisplayResponse></soapenv:Body>"
            + "</soapenv:Envelope>");
    }

    private static Element child(Element parent, String localName) {
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && localName.equals(node.getLocalName())) {
                return (Element) node;
            }
        }
        return null;
    }

    /** Answers one shell command from the call state. */
    private synchronized String execute(String command) {
        if (command.startsWith("call start ")) {
            inCall = true;
            dialled = command.substring("call start ".length()).trim();
            return "Call to " + dialled + " started";
        } else if (command.equals("call end")) {
            boolean ended = inCall;
            inCall = false;
            dialled = null;
            return ended ? "Call ended" : "No call to end";
        } else if (command.equals("call state")) {
            // Here a started call counts as answered at once and stays that way until "call end";
            // a real endpoint's call state follows the far end, which may ring, refuse or hang up.
            return inCall ? "Call state: ANSWERED, remote " + dialled : "Call state: IDLE";
        } else {
            return "Unknown command: " + command;
        }
    }

    @Override
    public void close() {
        try {
            sshServer.stop(true);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            super.close();
        }
    }

    /** An interactive shell: a prompt, then one answer and a prompt per line read. */
    private final class Shell implements Command, Runnable {
        private InputStream in;
        private OutputStream out;
        private ExitCallback exitCallback;
        private String prompt;
        private Thread thread;

        @Override
        public void setInputStream(InputStream in) {
            this.in = in;
        }

        @Override
        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void setErrorStream(OutputStream err) {
        }

        @Override
        public void setExitCallback(ExitCallback exitCallback) {
            this.exitCallback = exitCallback;
        }

        @Override
        public void start(ChannelSession channel, Environment env) {
            prompt = channel.getSession().getUsername() + ":";
            thread = new Thread(this, "ix-shell");
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public void run() {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                write(prompt);
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    if (line.trim().equals("exit")) {
                        break;
                    }
                    write((line.trim().isEmpty() ? "" : execute(line.trim()) + "\r\n") + prompt);
                }
            } catch (IOException e) {
                // The client went away.
            }
            exitCallback.onExit(0);
        }

        private void write(String text) throws IOException {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        @Override
        public void destroy(ChannelSession channel) {
            thread.interrupt();
        }
    }
}
