package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import org.w3c.dom.Document;

/**
 * The state of a Tandberg/Cisco endpoint as read from its XML API.
 */
public class TandbergEndpointState {

    /**
     * The endpoint's status document; its root element decides the CUIL in use.
     */
    public Document status;

    /**
     * The endpoint's configuration document, or null when the CUIL does not need it.
     */
    public Document configuration;
}
