package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.macro;

import javax.ws.rs.client.Client;

import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.TandbergEndpointState;

/**
 * The endpoint a macro is installed on, with the client and state used to talk to it.
 */
public class InstallationTarget {
    /**
     * Package-private and read directly within the macro package. The constructor does not check
     * for null.
     */
    final Client client;
    final Endpoint endpoint;
    final TandbergEndpointState endpointState;

    public InstallationTarget(Client client, Endpoint endpoint, TandbergEndpointState endpointState) {
        this.client = client;
        this.endpoint = endpoint;
        this.endpointState = endpointState;
    }
}
