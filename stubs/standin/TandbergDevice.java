/*
 * Stand-in for a Tandberg/Cisco room endpoint's HTTP XML API, not a real device: it answers
 * /getxml, /putxml, /status.xml, /bookingsputxml and /xmlapi/session/begin from the state it keeps
 * (call, microphone, configuration, bookings, macros, HttpClient allow list, trusted CAs), in the
 * document shapes of the firmware chosen by the option CE (default), TC, F or ROOMOS. It takes the
 * user admin with the password secret, by Basic auth or, on CE and ROOMOS, by session cookie.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TandbergDevice extends HttpDevice {

    /** The firmware families, which differ in document shapes and known commands. */
    public enum Firmware { CE, TC, F, ROOMOS }

    /**
     * Only this one account is accepted, with its password in a single field; the device itself
     * keeps a list of users, each with its own password and roles.
     */
    private static final String USERNAME = "admin";

    private static final List<String> CALL_COMMANDS = List.of("Dial", "Audio Microphones Mute",
        "Audio Microphones Unmute");
    private static final List<String> CE_COMMANDS = List.of("Call Disconnect", "Macros Macro Get",
        "Macros Macro Save", "Macros Macro Activate", "Macros Macro Deactivate", "Macros Macro Rename",
        "Macros Macro Remove", "Macros Runtime Restart", "HttpClient Allow Hostname List",
        "HttpClient Allow Hostname Add", "Security Certificates CA Show", "Security Certificates CA Add");

    private static final String CE_CONFIGURATION = "<Configuration><H323><H323Alias><ID/></H323Alias></H323>"
        + "<HttpClient><Mode>Off</Mode></HttpClient><Macros><Mode>On</Mode></Macros>"
        + "<NetworkServices><SIP><Mode>On</Mode></SIP></NetworkServices><SIP><Authentication><Password/>"
        + "<UserName/></Authentication><DisplayName/><Proxy item=\"1\"><Address/></Proxy><Proxy item=\"2\">"
        + "<Address/></Proxy><Proxy item=\"3\"><Address/></Proxy><Proxy item=\"4\"><Address/></Proxy>"
        + "<TlsVerify>Off</TlsVerify><URI/></SIP><SystemUnit><Name>Board Room 4-B</Name></SystemUnit></Configuration>";
    private static final String TC_CONFIGURATION = "<Configuration xmlns=\"http://www.tandberg.com/XML/CUIL/2.0\">"
        + "<SIP><Profile item=\"1\"><Authentication item=\"1\"><LoginName/><Password/></Authentication>"
        + "<Proxy item=\"1\"><Address/></Proxy><URI/></Profile></SIP>"
        + "<SystemUnit><Name>Board Room 4-B</Name></SystemUnit></Configuration>";
    private static final String F_CONFIGURATION = "<Configuration xmlns=\"http://www.tandberg.no/XML/CUIL/1.0\">"
        + "<Audio><Microphones><Mode>On</Mode></Microphones></Audio><SIP><Authentication><Username/><Password/>"
        + "</Authentication><Server><Address/></Server><ReplyTo><URI/></ReplyTo></SIP>"
        + "<SystemUnit><Name>Board Room 4-B</Name></SystemUnit></Configuration>";

    /** A macro: its script and whether it runs. */
    public static final class Macro {
        public String script;
        public boolean active;
    }

    public final Firmware firmware;
    /** The booking id of the call in progress, when it was dialled from a booking. */
    public volatile String bookingId;
    /** The last pushed bookings, each as its element texts by name. */
    public final List<Map<String, String>> bookings = new ArrayList<>();
    public final Map<String, Macro> macros = new LinkedHashMap<>();
    public int macroRuntimeRestarts;
    public final List<String> allowedHostnames = new ArrayList<>();
    /** Subject names of the trusted CAs by lower-case hex SHA-1 fingerprint. */
    public final Map<String, String> trustedCas = new LinkedHashMap<>();

    private final Document configuration;
    private final Set<String> sessions = new HashSet<>();
    private volatile String password = "secret";

    private TandbergDevice(int port, Firmware firmware) throws Exception {
        super(port);
        this.firmware = firmware;
        this.configuration = parse(firmware == Firmware.TC ? TC_CONFIGURATION
            : firmware == Firmware.F ? F_CONFIGURATION : CE_CONFIGURATION);
    }

    /** Starts the device; the option names the firmware (CE when none). */
    public static TandbergDevice start(int port, String... options) throws Exception {
        return new TandbergDevice(port, Firmware.valueOf(options.length > 0 ? options[0].toUpperCase() : "CE"));
    }

    /** Changes the password the device takes, ending all sessions. */
    public synchronized void setPassword(String password) {
        this.password = password;
        sessions.clear();
    }

    /** @return whether the microphones are off: the mute state, or on F the microphone mode */
    public synchronized boolean microphoneMuted() {
        return firmware == Firmware.F ? "Off".equals(configValue("Audio", "Microphones", "Mode")) : muted;
    }

    /** @return the text of the configuration element at the path (first items), or null */
    public synchronized String configValue(String... path) {
        Element element = configuration.getDocumentElement();
        for (String name : path) {
            element = children(element).stream().filter(e -> e.getNodeName().equals(name)).findFirst().orElse(null);
            if (element == null) {
                return null;
            }
        }
        return element.getTextContent();
    }

    @Override
    protected synchronized Reply answer(Request request) throws Exception {
        if (request.path.equals("/xmlapi/session/begin")) {
            return beginSession(request);
        }
        if (!hasSession(request) && !hasBasicAuth(request)) {
            request.exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"xmlapi\"");
            return error(401, "Unauthorized");
        }
        switch (request.path) {
            case "/getxml":
                return xml(select(request.params.get("location")));
            case "/status.xml":
                return xml(status());
            case "/putxml":
                Document command = parse(request.body);
                return xml(command.getDocumentElement().getNodeName().equals("Configuration")
                    ? configure(command) : command(command));
            case "/bookingsputxml":
                return xml(book(parse(request.body)));
            default:
                return error(404, "Not found");
        }
    }

    private Reply beginSession(Request request) {
        if (firmware == Firmware.TC || firmware == Firmware.F) {
            return error(404, "Not found");
        }
        if (!hasBasicAuth(request)) {
            return error(401, "Unauthorized");
        }
        String sessionId = UUID.randomUUID().toString();
        sessions.add(sessionId);
        request.exchange.getResponseHeaders().add("Set-Cookie", "SessionId=" + sessionId + "; Path=/; HttpOnly");
        return new Reply(204, "text/plain", "");
    }

    private boolean hasBasicAuth(Request request) {
        String expected = "Basic " + Base64.getEncoder()
            .encodeToString((USERNAME + ":" + password).getBytes(StandardCharsets.UTF_8));
        return expected.equals(request.header("Authorization"));
    }

    private boolean hasSession(Request request) {
        String cookies = request.header("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("SessionId") && sessions.contains(pair[1])) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The part of the status or configuration at a location such as /Configuration/Macros/Mode. */
    private Document select(String location) throws Exception {
        String[] path = location.replaceFirst("^/", "").split("/");
        Document source = path[0].equals("Status") ? status() : configuration;
        Document selected = newDocument();
        selected.appendChild(copy(selected, source.getDocumentElement(), path, 0));
        return selected;
    }

    private static Element copy(Document target, Element element, String[] path, int depth) {
        if (depth == path.length - 1) {
            return (Element) target.importNode(element, true);
        }
        Element copy = (Element) target.importNode(element, false);
        for (Element child : children(element)) {
            if (child.getNodeName().equals(path[depth + 1])) {
                copy.appendChild(copy(target, child, path, depth + 1));
            }
        }
        return copy;
    }

    private Document status() throws Exception {
        Document document = newDocument();
        Element status = add(document, "Status", null);
        boolean ce = firmware == Firmware.CE || firmware == Firmware.ROOMOS;
        if (ce) {
            status.setAttribute("apiVersion", "4");
        } else {
            status.setAttribute("xmlns", firmware == Firmware.TC
                ? "http://www.tandberg.com/XML/CUIL/2.0" : "http://www.tandberg.no/XML/CUIL/1.0");
        }
        // The version strings are fixed for each firmware family and never change here, unlike a
        // device, whose status reports the software actually installed.
        String version = Map.of(Firmware.CE, "ce9.15.3.17", Firmware.ROOMOS, "roomos11.5.1.5",
            Firmware.TC, "TC7.3.21", Firmware.F, "F9.3.3").get(firmware);
        status.setAttribute("version", version);
        Element unit = add(status, "SystemUnit", null);
        add(unit, "ProductId", "Stand-in " + firmware + " codec");
        Element software = add(unit, "Software", null);
        add(software, "Version", version);
        add(software, "ReleaseDate", "2023-06-01");
        if (firmware != Firmware.F) {
            add(add(add(status, "Audio", null), "Microphones", null), "Mute", muted ? "On" : "Off");
        }
        if (inCall || firmware == Firmware.F) {
            Element call = add(status, "Call", null);
            call.setAttribute("item", "1");
            if (firmware == Firmware.F) {
                call.setAttribute("status", inCall ? "Synced" : "Disconnected");
            }
            add(call, "RemoteNumber", dialled);
        }
        if (inCall && bookingId != null) {
            Element site = add(add(status, "Conference", null), ce ? "Call" : "Site", null);
            site.setAttribute("item", "1");
            add(site, "BookingId", bookingId);
        }
        if (ce) {
            Element registration = add(add(status, "SIP", null), "Registration", null);
            registration.setAttribute("item", "1");
            boolean hasUri = !configValue("SIP", "URI").isEmpty();
            // Registration only ever reads Registering or Inactive, since no SIP proxy is
            // contacted; a device with a reachable proxy and valid credentials goes on to report
            // Registered.
            add(registration, "Status", hasUri && !configValue("SIP", "Proxy", "Address").isEmpty()
                ? "Registering" : "Inactive");
            add(registration, "Reason", hasUri ? "" : "Empty URI");
        }
        return document;
    }

    /** Applies an xConfiguration when every setting in it exists, like the device's own check. */
    private Document configure(Document change) throws Exception {
        // Only the existence of each setting path is checked, and any text is then written as the
        // value, whereas the device also rejects a value outside the setting's allowed range or
        // choices.
        boolean known = apply(configuration.getDocumentElement(), change.getDocumentElement(), false);
        if (known) {
            apply(configuration.getDocumentElement(), change.getDocumentElement(), true);
        }
        Document response = newDocument();
        Element result = add(add(response, "Configuration", null), "Result", null);
        result.setAttribute("status", known ? "OK" : "Error");
        if (!known) {
            add(result, "Reason", "No match on address expression");
        }
        return response;
    }

    private static boolean apply(Element setting, Element change, boolean write) {
        for (Element changed : children(change)) {
            Element match = children(setting).stream().filter(e -> e.getNodeName().equals(changed.getNodeName())
                && e.getAttribute("item").equals(changed.getAttribute("item"))).findFirst().orElse(null);
            if (match == null) {
                return false;
            }
            if (children(changed).isEmpty()) {
                if (write) {
                    match.setTextContent(changed.getTextContent());
                }
            } else if (!apply(match, changed, write)) {
                return false;
            }
        }
        return true;
    }

    private Document command(Document command) throws Exception {
        List<String> path = new ArrayList<>();
        Element leaf = command.getDocumentElement();
        while (leaf != null && !leaf.hasAttribute("command")) {
            leaf = children(leaf).isEmpty() ? null : children(leaf).get(0);
            if (leaf != null) {
                path.add(leaf.getNodeName());
            }
        }
        Map<String, String> parameters = new HashMap<>();
        if (leaf != null) {
            for (Element parameter : children(leaf)) {
                parameters.put(parameter.getNodeName(), parameter.getTextContent());
            }
        }
        String name = String.join(" ", path);
        Document response = newDocument();
        String resultName = path.isEmpty() ? "Result"
            : (path.size() > 1 ? path.get(path.size() - 2) : "") + path.get(path.size() - 1) + "Result";
        Element result = add(add(response, "Command", null), resultName, null);
        // Commands are matched by name only and their parameters are not checked, so a Dial with
        // no Number succeeds here, while the device answers a missing required parameter with an
        // error.
        String error = leaf == null || !knows(name) ? "Unknown command" : execute(name, parameters, result);
        result.setAttribute("status", error == null ? "OK" : "Error");
        if (error != null) {
            while (result.hasChildNodes()) {
                result.removeChild(result.getFirstChild());
            }
            add(result, "Reason", error);
        }
        return response;
    }

    private boolean knows(String command) {
        switch (firmware) {
            case F:
                return command.equals("Dial") || command.equals("ConferenceDisconnect");
            case TC:
                return CALL_COMMANDS.contains(command) || command.equals("Call DisconnectAll");
            default:
                return CALL_COMMANDS.contains(command) || CE_COMMANDS.contains(command);
        }
    }

    /** Runs a known command, adding its output to the result; returns an error reason or null. */
    private String execute(String command, Map<String, String> parameters, Element result) throws Exception {
        String macroName = parameters.get("Name");
        Macro macro = macroName == null ? null : macros.get(macroName);
        switch (command) {
            case "Dial":
                // A dial connects at once and always succeeds, with no ringing, failed or rejected
                // call, and a second Dial during a call replaces the number instead of adding a
                // call as the device does.
                inCall = true;
                dialled = parameters.get("Number");
                bookingId = bookings.stream().filter(b -> Objects.equals(dialled, b.get("Number"))).map(b -> b.get("Id"))
                    .findFirst().orElse(null);
                add(result, "CallId", "1");
                return null;
            case "Call Disconnect":
            case "Call DisconnectAll":
            case "ConferenceDisconnect":
                inCall = false;
                dialled = null;
                bookingId = null;
                return null;
            case "Audio Microphones Mute":
            case "Audio Microphones Unmute":
                muted = command.equals("Audio Microphones Mute");
                return null;
            case "Macros Macro Get":
                int item = 1;
                for (Map.Entry<String, Macro> entry : macros.entrySet()) {
                    Element listed = add(result, "Macro", null);
                    listed.setAttribute("item", String.valueOf(item++));
                    add(listed, "Name", entry.getKey());
                    add(listed, "Active", entry.getValue().active ? "True" : "False");
                }
                return null;
            case "Macros Macro Save":
                if (macro != null && !"True".equals(parameters.get("Overwrite"))) {
                    return "Macro already exists";
                }
                Macro saved = macro == null ? new Macro() : macro;
                saved.script = parameters.get("body");
                macros.put(macroName, saved);
                return null;
            case "Macros Runtime Restart":
                macroRuntimeRestarts++;
                return null;
            case "HttpClient Allow Hostname List":
            case "HttpClient Allow Hostname Add":
                if (!"On".equals(configValue("HttpClient", "Mode"))) {
                    return "Http use disabled";
                }
                if (command.endsWith("Add")) {
                    allowedHostnames.add(parameters.get("Expression"));
                }
                for (int i = 0; i < allowedHostnames.size(); i++) {
                    Element hostName = add(result, "HostName", null);
                    hostName.setAttribute("item", String.valueOf(i + 1));
                    add(hostName, "Expression", allowedHostnames.get(i));
                }
                return null;
            case "Security Certificates CA Show":
                int ca = 1;
                for (Map.Entry<String, String> entry : trustedCas.entrySet()) {
                    Element details = add(result, "Details", null);
                    details.setAttribute("item", String.valueOf(ca++));
                    add(details, "Fingerprint", entry.getKey());
                    add(details, "SubjectName", entry.getValue());
                }
                return null;
            case "Security Certificates CA Add":
                X509Certificate certificate;
                try {
                    certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                        new ByteArrayInputStream(String.valueOf(parameters.get("body")).getBytes(StandardCharsets.US_ASCII)));
                } catch (Exception e) {
                    return "Invalid certificate";
                }
                trustedCas.put(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1")
                    .digest(certificate.getEncoded())), certificate.getSubjectX500Principal().getName());
                return null;
            default:
                // The remaining commands act on an existing macro.
                if (macro == null) {
                    return "No macro named " + macroName;
                }
                if (command.equals("Macros Macro Rename")) {
                    macros.put(parameters.get("NewName"), macros.remove(macroName));
                } else if (command.equals("Macros Macro Remove")) {
                    macros.remove(macroName);
                } else {
                    macro.active = command.equals("Macros Macro Activate");
                }
                return null;
        }
    }

    private Document book(Document bookingsDocument) throws Exception {
        bookings.clear();
        for (Element booking : children(bookingsDocument.getDocumentElement())) {
            Map<String, String> fields = new LinkedHashMap<>();
            for (Element field : children(booking)) {
                fields.put(field.getNodeName(), field.getTextContent());
            }
            bookings.add(fields);
        }
        Document response = newDocument();
        add(response, "Bookings", null).setAttribute("status", "OK");
        return response;
    }

    private static Reply xml(Document document) throws Exception {
        StringWriter writer = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
        return new Reply(200, "text/xml", writer.toString());
    }

    private static Document newDocument() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    private static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static Element add(Node parent, String name, String text) {
        Document document = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
        Element element = document.createElement(name);
        if (text != null) {
            element.setTextContent(text);
        }
        parent.appendChild(element);
        return element;
    }

    private static List<Element> children(Element element) {
        List<Element> children = new ArrayList<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                children.add((Element) node);
            }
        }
        return children;
    }
}
