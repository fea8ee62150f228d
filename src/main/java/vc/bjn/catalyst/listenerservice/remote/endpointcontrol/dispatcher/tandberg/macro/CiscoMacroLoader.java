package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.macro;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;

import vc.bjn.catalyst.storm.client.GeneratedStormClientException;

/**
 * Loads macro scripts from the cloud.
 */
public interface CiscoMacroLoader {

    /**
     * @param filename the script's file name under {@code /ciscomacros}
     * @return the script with its version and caching details
     */
    DownloadedMacro getMacro(String filename)
        throws WebApplicationException, ProcessingException, GeneratedStormClientException;
}
