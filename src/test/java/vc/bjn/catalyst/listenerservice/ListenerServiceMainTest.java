/*
 * Starts the whole program context through the shared CommandPath instance and checks that the
 * dispatcher registry returns, for every control protocol, a dispatcher reporting that same
 * protocol.
 */
package vc.bjn.catalyst.listenerservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.DispatcherRegistry;

/**
 * The program's context, started from its own configuration and the sample settings.
 */
class ListenerServiceMainTest {

    @Test
    void theContextHoldsOneDispatcherForEachControlProtocol() throws Exception {
        // CommandPath.get builds the context once and reuses it for later callers.
        DispatcherRegistry dispatchers = CommandPath.get().bean(DispatcherRegistry.class);
        for (ControlProtocol protocol : ControlProtocol.values()) {
            assertEquals(protocol, dispatchers.get(protocol).getControlProtocol());
        }
    }
}
