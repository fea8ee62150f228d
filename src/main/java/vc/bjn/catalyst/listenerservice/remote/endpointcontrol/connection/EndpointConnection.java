package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * A single-use command connection to an endpoint: open, one or more calls, close.
 */
public interface EndpointConnection extends AutoCloseable {

    /**
     * Connects to the endpoint.
     *
     * @return what the endpoint sent on connecting (such as a banner), or null
     */
    String open(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException;

    /**
     * Sends one request and returns the endpoint's reply.
     */
    String call(String request) throws ListenerServiceException.ExternalSystemResponseException;

    /**
     * Unlike AutoCloseable.close, this declares no checked exception, so try-with-resources needs
     * no catch for closing.
     */
    @Override
    void close();

    /**
     * ExecSSHConnection.call throws instead of sending when this is false.
     */
    boolean isConnected();
}
