package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.realpresence.group;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Call state read from a RealPresence Group: its list of conferences.
 */
public class GroupEndpointState {
    /**
     * Package-private; filled and read by classes of this package.
     */
    JsonNode conferences;
}
