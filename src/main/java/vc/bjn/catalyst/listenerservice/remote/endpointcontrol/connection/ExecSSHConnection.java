/*
 * Runs each command on the already opened SSH session in its own exec channel and returns
 * everything the command prints, decoded with the connection's character set; the session stays
 * open for further calls.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;

/**
 * SSH connection that runs each call as its own command ("exec" channel) and returns the
 * command's whole output.
 */
@Component
@Scope("prototype")
@Profile("default")
public class ExecSSHConnection extends SSHConnection {

    @Override
    public String call(String command) throws ListenerServiceException.ExternalSystemResponseException {
        if (!isConnected()) {
            throw notConnected(command);
        }
        ChannelExec channel = null;
        try {
            channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(command);
            // The output stream is taken before connecting so it is in place when the command
            // starts writing.
            InputStream output = channel.getInputStream();
            channel.connect(TIMEOUT_MILLIS);
            // With a null terminator the read goes on until the command's output ends.
            return new String(CommandLineConnectionHelpers.readUntilTerminator(output, null), characterSet);
        } catch (JSchException | IOException e) {
            throw new ListenerServiceException.ExternalSystemResponseException(e.getMessage(), e, endpoint, command, null);
        } finally {
            // Only the channel is closed here; the session is left for the next call or for close.
            if (channel != null) {
                channel.disconnect();
            }
        }
    }
}
