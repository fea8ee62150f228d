/*
 * Runs an Apache SSHD server on a free local port that accepts only admin with secret and executes
 * each exec command against a shared map. The connection bean comes from a TestKey context, and
 * endpoint passwords are encrypted with the same TestKey. One test checks that calls after open
 * reach the server and return its output; the other that refused credentials raise
 * AuthenticationFailed.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.service.encryption.TestKey;

/**
 * The exec SSH connection against a small SSH server whose commands "set a b v" and "get a b"
 * store and print values.
 */
class SSHConnectionTest {

    /**
     * Shared by all sessions, so a value set by one command is read by the next; commands may run
     * on server threads, not the test's.
     */
    private static final Map<String, String> SETTINGS = new ConcurrentHashMap<>();

    private static SshServer server;
    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void start() throws Exception {
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        // The host key is generated, so no key file is read.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> "admin".equals(user) && "secret".equals(password));
        server.setCommandFactory((channel, command) -> new AbstractCommandSupport(command, null) {
            @Override
            public void run() {
                // "set audio mute on" splits into set and "audio mute on"; the key is the text
                // before the last space, "audio mute", and the value the last word, "on". Any
                // other first word acts as get: "get audio mute" prints "on" and a newline, or
                // "null" for an unset key.
                String[] words = command.split(" ", 2);
                try {
                    if (words[0].equals("set")) {
                        SETTINGS.put(words[1].substring(0, words[1].lastIndexOf(' ')), words[1].substring(words[1].lastIndexOf(' ') + 1));
                    } else {
                        getOutputStream().write((SETTINGS.get(words[1]) + "\n").getBytes(StandardCharsets.UTF_8));
                        getOutputStream().flush();
                    }
                    // Exit status 0 ends the command so the client's call can return; an I/O
                    // failure exits with 1 and its message.
                    onExit(0);
                } catch (IOException e) {
                    onExit(1, e.getMessage());
                }
            }
        });
        server.start();
        context = TestKey.context(ExecSSHConnection.class);
    }

    @AfterAll
    static void stop() throws Exception {
        context.close();
        server.stop(true);
    }

    @Test
    void runsEachCallAsACommandOnOneSession() throws Exception {
        try (ExecSSHConnection connection = context.getBean(ExecSSHConnection.class)) {
            // Both calls below run on the session opened here, and the get returns the server's
            // output with its trailing newline.
            connection.open(endpoint("secret"));
            connection.call("set audio mute on");
            assertEquals("on\n", connection.call("get audio mute"));
        }
    }

    @Test
    void reportsRefusedCredentials() throws Exception {
        try (ExecSSHConnection connection = context.getBean(ExecSSHConnection.class)) {
            assertThrows(ListenerServiceException.AuthenticationFailed.class, () -> connection.open(endpoint("wrong")));
        }
    }

    private static Endpoint endpoint(String password) throws Exception {
        Endpoint endpoint = new Endpoint();
        endpoint.setControlProtocol(ControlProtocol.LIFESIZE_SSH);
        endpoint.setIpAddress("127.0.0.1");
        // After start, getPort gives the port actually bound in place of the 0 requested.
        endpoint.setPort(server.getPort());
        endpoint.setUsername("admin");
        endpoint.setPassword(TestKey.encrypt(password));
        return endpoint;
    }
}
