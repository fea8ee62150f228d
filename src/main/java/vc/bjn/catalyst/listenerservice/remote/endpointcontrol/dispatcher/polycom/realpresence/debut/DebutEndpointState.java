package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.realpresence.debut;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Call state read from a RealPresence Debut: its call info reply.
 */
public class DebutEndpointState {
    /**
     * Package-private; filled and read by classes of this package.
     */
    JsonNode callInfo;
}
