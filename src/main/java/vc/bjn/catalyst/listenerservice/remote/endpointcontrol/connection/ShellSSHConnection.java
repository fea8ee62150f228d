/*
 * Keeps one interactive shell channel open on the session from SSHConnection and exchanges
 * commands over its streams. open connects the session and then the channel, and each call writes
 * a line and reads up to the terminator. The terminator has to be set before open, because open's
 * first read already stops at it.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSchException;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * SSH connection to an interactive shell: each call writes a command line and reads the reply up
 * to the terminator (the prompt). {@link #open} returns what came before the first prompt.
 */
@Component
@Scope("prototype")
@Profile("default")
public class ShellSSHConnection extends SSHConnection {

    private ChannelShell channel;
    private InputStream fromShell;
    private OutputStream toShell;

    /**
     * Bytes that end a reply; null reads until the shell closes.
     */
    private byte[] terminator;

    @Override
    public String open(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {
        // The session must exist before a shell channel can be opened on it.
        super.open(endpoint);
        try {
            channel = (ChannelShell) session.openChannel("shell");
            fromShell = channel.getInputStream();
            toShell = channel.getOutputStream();
            channel.connect(TIMEOUT_MILLIS);
            return read();
        } catch (JSchException | IOException e) {
            // Tears down both the channel and the session, so a failed open leaves nothing
            // connected.
            close();
            throw new ListenerServiceException.Unavailable("SSH shell failed: " + e.getMessage(), e, endpoint, describe(), null);
        }
    }

    @Override
    public String call(String command) throws ListenerServiceException.ExternalSystemResponseException {
        if (!isConnected()) {
            throw notConnected(command);
        }
        try {
            // Each command is sent as one newline-terminated line in the connection's character
            // set and flushed, so the device receives it before the read blocks.
            toShell.write((command + "\n").getBytes(characterSet));
            toShell.flush();
            return read();
        } catch (IOException e) {
            throw new ListenerServiceException.ExternalSystemResponseException(e.getMessage(), e, endpoint, command, null);
        }
    }

    @Override
    public void close() {
        if (channel != null) {
            channel.disconnect();
        }
        super.close();
    }

    @Override
    public boolean isConnected() {
        return super.isConnected() && channel != null && channel.isConnected();
    }

    public byte[] getTerminator() {
        // Returns a copy so callers cannot change the array in use.
        return terminator == null ? null : Arrays.copyOf(terminator, terminator.length);
    }

    public void setTerminator(byte[] terminator) {
        // Stores a copy of a non-null array; later changes to the caller's array do not affect
        // reads.
        this.terminator = Arrays.copyOf(terminator, terminator.length);
    }

    private String read() throws IOException {
        // Shared by open and call, so both stop at the same terminator and decode with the same
        // character set.
        return new String(CommandLineConnectionHelpers.readUntilTerminator(fromShell, terminator), characterSet);
    }
}
