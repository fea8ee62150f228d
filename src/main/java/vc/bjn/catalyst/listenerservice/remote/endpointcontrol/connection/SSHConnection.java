/*
 * Base of the SSH endpoint connections: open records the endpoint, decrypts its password and opens
 * a JSch session. describe and the error builders then read the stored endpoint, and subclasses
 * open channels on the protected session. Failures come out as AuthenticationFailed or
 * Unavailable, and close checks for a null session, so it can follow a failed open.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;

/**
 * Base of the SSH connections: a password-authenticated JSch session to the endpoint's
 * {@code ipAddress:port} (port 22 when none is set), without host-key checking, since devices
 * present keys nobody has recorded.
 */
public abstract class SSHConnection implements EndpointConnection {

    /**
     * Used as the connect timeout both for the session here and for the channels that subclasses
     * open.
     */
    static final int TIMEOUT_MILLIS = 10_000;

    @Autowired
    private PasswordDecryptionService passwordDecryptionService;

    protected Endpoint endpoint;

    protected Session session;

    /**
     * Defaults to UTF-8; subclasses use it to encode commands and to decode replies.
     */
    protected Charset characterSet = StandardCharsets.UTF_8;

    @Override
    public String open(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {
        this.endpoint = endpoint;
        int port = endpoint.getPort() != null ? endpoint.getPort() : 22;
        String password;
        try {
            password = passwordDecryptionService.decryptPassword(endpoint);
        } catch (EncryptionException e) {
            // When the password cannot be decrypted, no session is attempted.
            throw new ListenerServiceException.AuthenticationFailed(e, endpoint, endpoint.getUsername(), true, describe(), null);
        }
        try {
            session = new JSch().getSession(endpoint.getUsername(), endpoint.getIpAddress(), port);
            session.setPassword(password);
            session.setConfig("StrictHostKeyChecking", "no");
            // Password is tried first, then keyboard-interactive.
            session.setConfig("PreferredAuthentications", "password,keyboard-interactive");
            session.connect(TIMEOUT_MILLIS);
        } catch (JSchException e) {
            // Disconnects any half-made session before the error is classified.
            close();
            // JSch reports refused credentials as "Auth fail ..." or "Auth cancel ...".
            if (e.getMessage() != null && e.getMessage().startsWith("Auth ")) {
                // The flag passed records whether the decrypted password had any text.
                throw new ListenerServiceException.AuthenticationFailed(e, endpoint, endpoint.getUsername(), StringUtils.hasText(password), describe(), null);
            }
            throw new ListenerServiceException.Unavailable("SSH connection failed: " + e.getMessage(), e, endpoint, describe(), null);
        }
        // No banner is returned here; ShellSSHConnection returns its own pre-prompt text instead.
        return null;
    }

    @Override
    public void close() {
        if (session != null) {
            session.disconnect();
        }
    }

    @Override
    public boolean isConnected() {
        return session != null && session.isConnected();
    }

    public Charset getCharacterSet() {
        return characterSet;
    }

    public void setCharacterSet(Charset characterSet) {
        this.characterSet = characterSet;
    }

    /**
     * The connection as a command line, for error reports.
     */
    protected String describe() {
        return "ssh " + endpoint.getUsername() + "@" + endpoint.getIpAddress() + ":" + (endpoint.getPort() != null ? endpoint.getPort() : 22);
    }

    protected ListenerServiceException.ExternalSystemResponseException notConnected(String request) {
        // The exception carries no cause, only the request that could not be sent.
        return new ListenerServiceException.ExternalSystemResponseException("SSH session is not connected", null, endpoint, request, null);
    }
}
