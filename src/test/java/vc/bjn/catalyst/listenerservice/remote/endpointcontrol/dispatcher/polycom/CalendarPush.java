package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import vc.bjn.catalyst.listenerservice.CommandPath;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.user.UserDetailsService;

/** Checks the calendar settings a push wrote into a Polycom stand-in. */
public final class CalendarPush {

    /**
     * Holds only static checks, so it has no instances.
     */
    private CalendarPush() {
    }

    /** They point at this listener (its highest port if {@code withPort}) with a user the user service knows. */
    public static void assertPointsAtListener(String endpointId, boolean withPort, String server, String domain,
            String username, String password, String mailbox) throws Exception {
        // With withPort the server is host and port; without it, the bare host.
        assertEquals(withPort ? "127.0.0.1:18443" : "127.0.0.1", server);
        assertEquals(endpointId, username);
        assertEquals(endpointId + "@endpoints.relay.example", mailbox);
        // The password must be the one the user service holds for the endpoint in the written
        // domain, so the device can sign in with it.
        assertEquals(CommandPath.get().bean(UserDetailsService.class).loadUser(endpointId, domain).getPassword(), password);
    }
}
