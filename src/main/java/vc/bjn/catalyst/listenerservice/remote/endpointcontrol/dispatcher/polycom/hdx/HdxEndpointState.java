package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.hdx;

/**
 * Call state read from an HDX: the fields of the "var msg" statement of its last connection page.
 */
public class HdxEndpointState
{
    /**
     * Package-private; holds the statement's fields in their order.
     */
    String[] msgVars;
}
