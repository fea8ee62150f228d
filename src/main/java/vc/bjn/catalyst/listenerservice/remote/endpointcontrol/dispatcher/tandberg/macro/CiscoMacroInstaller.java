package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.macro;

import javax.ws.rs.client.Client;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.TandbergEndpointState;

/**
 * Installs and removes management macros on Cisco endpoints.
 */
public interface CiscoMacroInstaller {

    /**
     * Installs, updates or removes the macro as its state on the endpoint and its settings require.
     */
    void installMacro(Client httpClient, Macro macro, Endpoint endpoint, TandbergEndpointState endpointState,
        DialStyle dialStyle) throws ListenerServiceException.ExternalSystemException;

    /**
     * Removes the macro from the endpoint if it is installed.
     */
    void uninstallMacro(Client httpClient, Macro macro, Endpoint endpoint, TandbergEndpointState endpointState)
        throws ListenerServiceException.ExternalSystemException;
}
