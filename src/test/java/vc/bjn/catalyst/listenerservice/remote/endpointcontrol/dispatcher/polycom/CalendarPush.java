package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import vc.bjn.catalyst.listenerservice.CommandPath;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.user.UserDetailsService;

/**
 * Checks calendar settings a push wrote into a Polycom stand-in.
 */
public final class CalendarPush {

    private CalendarPush() {
    }

    /**
     * The settings point at this listener (with its highest port when {@code withPort}) and name
     * the endpoint's user, whose password the user service gives again for the pushed domain.
     */
    public static void assertPointsAtListener(String endpointId, boolean withPort, String server, String domain,
            String username, String password, String mailbox) throws Exception {
        assertEquals(withPort ? "127.0.0.1:18443" : "127.0.0.1", server);
        assertEquals(endpointId, username);
        assertEquals(endpointId + "@endpoints.relay.example", mailbox);
        assertEquals(15, domain.length());
        assertEquals(CommandPath.get().bean(UserDetailsService.class).loadUser(endpointId, domain).getPassword(), password);
    }
}
