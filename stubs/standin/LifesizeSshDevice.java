/*
 * Stand-in, not a real device: a Lifesize Room/Express command line over SSH (password login
 * admin/secret, one exec request per command). Each command's output lines end with "ok,00", or
 * "error,..." for a command it does not know. It keeps the call, the mute state and the local and
 * meeting directory entries (each with its options, its group under "-H").
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public final class LifesizeSshDevice implements AutoCloseable {

    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    public volatile boolean inCall;
    public volatile String dialled;
    public volatile boolean muted;
    public volatile boolean meetingsDirectoryEnabled;

    private String protocol;

    /** Directory entries by name, each as its options ("-n" number, "-c" contact, "-H" group, ...). */
    public final Map<String, Map<String, String>> contacts = new ConcurrentHashMap<>();
    public final Map<String, Map<String, String>> meetings = new ConcurrentHashMap<>();

    private final SshServer server;

    private LifesizeSshDevice(int port) throws IOException {
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> "admin".equals(user) && "secret".equals(password));
        server.setCommandFactory((channel, command) -> new CliCommand(command));
        server.start();
    }

    public static LifesizeSshDevice start(int port, String... options) throws IOException {
        return new LifesizeSshDevice(port);
    }

    /** The output of one command line, computed from (and changing) the state. */
    synchronized String run(String line) {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(line);
        while (matcher.find()) {
            // A quoted token keeps its opening quote here, so that it is never taken for a flag.
            tokens.add(matcher.group(1) != null ? "\"" + matcher.group(1) : matcher.group(2));
        }
        List<String> words = new ArrayList<>();
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < tokens.size(); i++) {
            if (tokens.get(i).matches("-[A-Za-z]")) {
                boolean valued = i + 1 < tokens.size() && !tokens.get(i + 1).matches("-[A-Za-z]");
                options.put(tokens.get(i), valued ? unquote(tokens.get(++i)) : "");
            } else {
                words.add(unquote(tokens.get(i)));
            }
        }
        String command = String.join(" ", words.subList(0, Math.min(3, words.size())));
        String argument = words.size() > 3 ? words.get(3) : null;
        switch (command) {
            case "get call max-speed":
                return "auto,auto\nok,00";
            case "control wakeup":
                return "ok,00";
            case "control call dial":
                // A dial here always succeeds and the call is reported connected at once; a real
                // system's call depends on the far end answering.
                inCall = true;
                dialled = argument;
                protocol = options.getOrDefault("-p", "auto");
                return "ok,00";
            case "control call hangup":
                inCall = false;
                return "ok,00";
            case "status call active":
                return inCall ? "1,Connected,video," + protocol + ",auto," + dialled + ",outgoing\nok,00" : "ok,00";
            case "get audio mute":
                return (muted ? "on" : "off") + "\nok,00";
            case "set audio mute":
                muted = "on".equals(argument);
                return "ok,00";
            // This case and the three after it give fixed answers here; a real system reports its
            // own model, software version, time zone and language.
            case "get system model":
                return "Room,stand-in\nok,00";
            case "get system version":
                return "Software Version,5.0.9\nok,00";
            case "get locale timezone":
                return "America/New_York\nok,00";
            case "get locale language":
                return "English\nok,00";
            case "get directory local":
            case "get directory meeting":
                return listing(command.endsWith("local") ? contacts : meetings, options.get("-H"), command.endsWith("local") ? "-n" : "-c");
            case "set directory local":
                return setEntry(contacts, options.containsKey("-d") ? options.get("-d") : argument, options);
            case "set directory meeting":
                return setEntry(meetings, options.get("-m"), options);
            case "set system meetings-dir-access":
                meetingsDirectoryEnabled = "enabled".equals(argument);
                return "ok,00";
            default:
                return "error,02 unknown command: " + line;
        }
    }

    private static String unquote(String token) {
        return token.startsWith("\"") ? token.substring(1) : token;
    }

    private static String setEntry(Map<String, Map<String, String>> directory, String name, Map<String, String> options) {
        if (name == null || name.isEmpty()) {
            return "error,03 no entry name";
        }
        if (options.containsKey("-d")) {
            return directory.remove(name) != null ? "ok,00" : "error,04 no such entry";
        }
        directory.put(name, options);
        return "ok,00";
    }

    /** A table of the group's entries: header, one padded line per entry, a count and "ok,00". */
    private static String listing(Map<String, Map<String, String>> directory, String group, String column) {
        List<String> names = new ArrayList<>();
        directory.forEach((name, options) -> {
            if (options.getOrDefault("-H", "").equals(group)) {
                names.add(name);
            }
        });
        int width = Math.max(4, names.stream().mapToInt(String::length).max().orElse(0)) + 4;
        StringBuilder table = new StringBuilder(String.format("%-" + width + "s%s%n", "Name", column.equals("-n") ? "Number" : "Contact"));
        names.forEach(name -> table.append(String.format("%-" + width + "s%s%n", name, directory.get(name).get(column))));
        return table.append(names.size()).append(" entries\nok,00").toString().replace("\r", "");
    }

    @Override
    public void close() throws IOException {
        server.stop(true);
    }

    /** One exec request: runs the command line and exits. */
    private final class CliCommand implements Command {
        private final String line;
        private OutputStream out;
        private ExitCallback exit;

        CliCommand(String line) {
            this.line = line;
        }

        @Override
        public void start(ChannelSession channel, org.apache.sshd.server.Environment env) throws IOException {
            out.write((run(line) + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            exit.onExit(0);
        }

        @Override
        public void destroy(ChannelSession channel) {
        }

        @Override
        public void setExitCallback(ExitCallback callback) {
            exit = callback;
        }

        @Override
        public void setInputStream(java.io.InputStream in) {
        }

        @Override
        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void setErrorStream(OutputStream err) {
        }
    }
}
