/*
 * Runs join, hangup, callstate, mute and pushmeetings jobs for the POLYCOM_HTTP_VIDEOOS endpoint
 * through CommandPath against a PolycomVideoosDevice on port 18006. The mute test also checks two
 * error paths. One is a refusal while no call is up. The other is a 503 from a ScriptedDevice
 * started on the same port after the first device is closed. The push test checks the cal.* config
 * through CalendarPush.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.videoos;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import standin.PolycomVideoosDevice;
import vc.bjn.catalyst.listenerservice.CommandPath;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.CalendarPush;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.ScriptedDevice;

/** VideoOS jobs through the command path, against the VideoOS stand-in. */
class PolycomHttpVideoosDispatcherTest {

    /**
     * Sends a job of the given type to the POLYCOM_HTTP_VIDEOOS endpoint. keyValues are
     * alternating names and values.
     */
    private static JsonNode send(String type, Object... keyValues) throws Exception {
        return CommandPath.get().send(type, "POLYCOM_HTTP_VIDEOOS", keyValues);
    }

    @Test
    void join() throws Exception {
        try (var device = PolycomVideoosDevice.start(18006)) {
            assertTrue(send("join", "meetingId", "abc123").path("result").asBoolean());
            assertTrue(device.inCall && device.dialled.contains("1234567"));
        }
    }

    @Test
    void hangUp() throws Exception {
        try (var device = PolycomVideoosDevice.start(18006)) {
            // A dial first sets up a call for hangup to end.
            send("dial", "dialString", "sip:room@bridge");
            assertTrue(send("hangup").path("result").asBoolean());
            assertFalse(device.inCall);
        }
    }

    @Test
    void callState() throws Exception {
        try (var device = PolycomVideoosDevice.start(18006)) {
            // The call comes from a real dial job, so callActiveInfo echoes the dial string. Muted
            // is then set directly on the device.
            send("dial", "dialString", "sip:room@bridge");
            device.muted = true;
            JsonNode state = send("callstate").path("result");
            assertTrue(state.path("callActive").asBoolean() && state.path("microphoneMuted").asBoolean());
            assertEquals("sip:room@bridge", state.path("callActiveInfo").asText());
        }
    }

    @Test
    void mute() throws Exception {
        try (var device = PolycomVideoosDevice.start(18006)) {
            JsonNode reply = send("mute", "muted", true);
            assertEquals("IncorrectlyProvisioned", reply.path("error").asText(), reply.toString());
            // Besides the error name, the reply carries this exact message text.
            assertEquals("Cannot mute/unmute.", reply.path("message").asText());
            send("dial", "dialString", "sip:room@bridge");
            send("mute", "muted", true);
            assertTrue(device.muted);
        }
        // Port 18006 is free again, and the scripted 503 on the mute POST is reported as
        // Unavailable.
        try (var device = new ScriptedDevice(18006, "POST /rest/audio/muted", "503", "text/plain", "busy")) {
            assertEquals("Unavailable", send("mute", "muted", true).path("error").asText());
        }
    }

    @Test
    void push() throws Exception {
        try (var device = PolycomVideoosDevice.start(18006)) {
            assertTrue(send("pushmeetings").path("result").asBoolean());
            var vars = device.config;
            assertEquals("true", vars.get("cal.enabled"));
            // withPort is false, so the calendar server is the bare address.
            CalendarPush.assertPointsAtListener("POLYCOM_HTTP_VIDEOOS", false, vars.get("cal.ews.server"), vars.get("cal.ews.domain"),
                    vars.get("cal.ews.username"), vars.get("cal.ews.password"), vars.get("cal.ews.mailbox"));
        }
    }
}
