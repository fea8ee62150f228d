/*
 * Runs join, dial, hangup, callstate, mute and pushmeetings jobs for the POLYCOM_HTTP_REALPRESENCE
 * endpoint through CommandPath. Each test starts a PolycomGroupDevice on port 18003 and closes it
 * afterwards. This device keeps a list of connections, so the join test can check that a second
 * dial adds a connection. The push test checks the cal.* config variables through CalendarPush.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.realpresence.group;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import standin.PolycomGroupDevice;
import vc.bjn.catalyst.listenerservice.CommandPath;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.CalendarPush;

/** RealPresence Group jobs through the command path, against the Group stand-in. */
class PolycomHttpRealPresenceGroupDispatcherTest {

    /**
     * Sends a job of the given type to the POLYCOM_HTTP_REALPRESENCE endpoint. keyValues are
     * alternating names and values.
     */
    private static JsonNode send(String type, Object... keyValues) throws Exception {
        return CommandPath.get().send(type, "POLYCOM_HTTP_REALPRESENCE", keyValues);
    }

    @Test
    void join() throws Exception {
        try (var device = PolycomGroupDevice.start(18003)) {
            assertTrue(send("join", "meetingId", "abc123").path("result").asBoolean());
            // A dial while the joined call still stands adds a second connection, giving a size of
            // 2.
            assertTrue(send("dial", "dialString", "sip:second@bridge").path("result").asBoolean());
            assertEquals(2, device.connections.size());
            // The first connection belongs to the join, so it carries the meeting number.
            assertTrue(device.connections.get(0).contains("1234567"), device.connections.get(0));
        }
    }

    @Test
    void hangUp() throws Exception {
        try (var device = PolycomGroupDevice.start(18003)) {
            // A dial first sets up a call for hangup to end.
            send("dial", "dialString", "sip:room@bridge");
            assertTrue(send("hangup").path("result").asBoolean());
            assertFalse(device.inCall);
        }
    }

    @Test
    void callState() throws Exception {
        try (var device = PolycomGroupDevice.start(18003)) {
            send("dial", "dialString", "sip:room@bridge");
            device.muted = true;
            // The system-details cache is cleared after the mute flag is set and before callstate
            // reads the software version.
            CommandPath.get().bean(PolycomHttpRealPresenceGroupDispatcher.class).clearSystemDetailsCache();
            JsonNode state = send("callstate").path("result");
            assertTrue(state.path("callActive").asBoolean() && state.path("microphoneMuted").asBoolean());
            assertEquals("sip:room@bridge", state.path("callActiveInfo").asText());
            assertEquals("6.2.2-1234", state.path("softwareVersion").asText());
        }
    }

    @Test
    void mute() throws Exception {
        try (var device = PolycomGroupDevice.start(18003)) {
            send("mute", "muted", true);
            assertTrue(device.muted);
        }
    }

    @Test
    void push() throws Exception {
        try (var device = PolycomGroupDevice.start(18003)) {
            assertTrue(send("pushmeetings").path("result").asBoolean());
            var vars = device.config;
            assertEquals("true", vars.get("cal.enabled"));
            // withPort is false, so this model's calendar server is the bare address with no port.
            CalendarPush.assertPointsAtListener("POLYCOM_HTTP_REALPRESENCE", false, vars.get("cal.ews.server"), vars.get("cal.ews.domain"),
                    vars.get("cal.ews.username"), vars.get("cal.ews.password"), vars.get("cal.ews.mailbox"));
        }
    }
}
