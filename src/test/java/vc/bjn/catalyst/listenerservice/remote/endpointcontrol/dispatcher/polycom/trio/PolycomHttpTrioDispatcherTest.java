/*
 * Runs join, dial, hangup, callstate, mute and pushmeetings jobs for the
 * POLYCOM_HTTP_REALPRESENCE_TRIO endpoint through CommandPath against a PolycomTrioDevice on port
 * 18004. The hangUp test then replaces that device with a ScriptedDevice on the same port. The
 * scripted device gives the device-level Status values in JSON bodies that come with HTTP 200.
 * callState and mute both run once before any call and once after a dial.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.trio;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import standin.PolycomTrioDevice;
import vc.bjn.catalyst.listenerservice.CommandPath;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.CalendarPush;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.ScriptedDevice;

/** Trio jobs through the command path, against the Trio stand-in (its own status codes). */
class PolycomHttpTrioDispatcherTest {

    /**
     * Sends a job of the given type to the POLYCOM_HTTP_REALPRESENCE_TRIO endpoint. keyValues are
     * alternating names and values.
     */
    private static JsonNode send(String type, Object... keyValues) throws Exception {
        return CommandPath.get().send(type, "POLYCOM_HTTP_REALPRESENCE_TRIO", keyValues);
    }

    @Test
    void join() throws Exception {
        try (var device = PolycomTrioDevice.start(18004)) {
            assertTrue(send("join", "meetingId", "abc123").path("result").asBoolean());
            assertTrue(device.inCall && device.dialled.contains("1234567"));
        }
    }

    @Test
    void hangUp() throws Exception {
        try (var device = PolycomTrioDevice.start(18004)) {
            send("dial", "dialString", "sip:room@bridge");
            assertTrue(send("hangup").path("result").asBoolean());
            assertFalse(device.inCall);
        }
        // The scripted callStatus returns Status 2000 with a CallHandle, so hangup goes on to POST
        // endCall. endCall's Status 4000 is reported as IncorrectlyProvisioned even though the
        // HTTP status is 200.
        try (var device = new ScriptedDevice(18004,
                "GET /api/v1/webCallControl/callStatus", "200", "application/json", "{\"Status\":\"2000\",\"data\":{\"CallHandle\":\"0x1\"}}",
                "POST /api/v1/callctrl/endCall", "200", "application/json", "{\"Status\":\"4000\"}")) {
            assertEquals("IncorrectlyProvisioned", send("hangup").path("error").asText());
        }
    }

    @Test
    void callState() throws Exception {
        try (var device = PolycomTrioDevice.start(18004)) {
            // With no call, callstate still returns a result, just with callActive false.
            assertFalse(send("callstate").path("result").path("callActive").asBoolean());
            send("dial", "dialString", "sip:room@bridge");
            JsonNode state = send("callstate").path("result");
            assertTrue(state.path("callActive").asBoolean());
            assertEquals("sip:room@bridge", state.path("callActiveInfo").asText());
        }
    }

    @Test
    void mute() throws Exception {
        try (var device = PolycomTrioDevice.start(18004)) {
            JsonNode reply = send("mute", "muted", true);
            // Muting with no call is refused as IncorrectlyProvisioned. After the dial, the same
            // job does mute.
            assertEquals("IncorrectlyProvisioned", reply.path("error").asText(), reply.toString());
            send("dial", "dialString", "sip:room@bridge");
            send("mute", "muted", true);
            assertTrue(device.muted);
        }
    }

    @Test
    void push() throws Exception {
        try (var device = PolycomTrioDevice.start(18004)) {
            // The second setting arrives while the stand-in is still busy with the first.
            assertTrue(send("pushmeetings").path("result").asBoolean());
            var config = device.config;
            // This model's enable flag is stored as 1, where the Group and VideoOS tests expect
            // true.
            assertEquals("1", config.get("cal.enabled"));
            CalendarPush.assertPointsAtListener("POLYCOM_HTTP_REALPRESENCE_TRIO", true, config.get("cal.ews.server"),
                    config.get("cal.ews.domain"), config.get("cal.ews.username"), config.get("cal.ews.password"), config.get("cal.ews.mailbox"));
        }
    }
}
