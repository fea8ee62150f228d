package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tely;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import standin.TelyDevice;
import vc.bjn.catalyst.listenerservice.CommandPath;

/**
 * The TELY_HTTP endpoint's jobs through the command path, against the Tely stand-in.
 */
class TelyHttpDispatcherTest {

    /**
     * Sends one job of the given type for a TELY_HTTP endpoint, with the job's fields given as
     * name, value pairs.
     */
    private static JsonNode send(String type, Object... keyValues) throws Exception {
        return CommandPath.get().send(type, "TELY_HTTP", keyValues);
    }

    @Test
    void joinStartsANativeMeetingCall() throws Exception {
        try (TelyDevice device = TelyDevice.start(18009)) {
            assertTrue(send("join", "meetingId", "abc123").path("result").asBoolean());
            assertTrue(device.inCall);
            // join passes the meeting id and passcode to the device as separate values, not as one
            // dial string.
            assertEquals("1234567", device.meetingId);
            assertEquals("4321", device.passcode);
        }
    }

    @Test
    void callStateReadsTheActiveCallsMuteFlag() throws Exception {
        try (TelyDevice device = TelyDevice.start(18009)) {
            device.inCall = true;
            device.muted = true;
            JsonNode state = send("callstate").path("result");
            assertTrue(state.path("callActive").asBoolean(), state.toString());
            assertTrue(state.path("microphoneMuted").asBoolean());
        }
    }

    @Test
    void muteAndHangUp() throws Exception {
        try (TelyDevice device = TelyDevice.start(18009)) {
            device.inCall = true;
            assertTrue(send("mute", "muted", true).path("result").asBoolean());
            assertTrue(device.muted);
            assertTrue(send("hangup").path("result").asBoolean());
            assertFalse(device.inCall);
        }
    }

    @Test
    void aMuteTheDeviceRefusesIsReported() throws Exception {
        try (TelyDevice device = TelyDevice.start(18009)) {
            // No call is set, so the device refuses the mute, and the job reports
            // IncorrectlyProvisioned.
            JsonNode reply = send("mute", "muted", true);
            assertEquals("IncorrectlyProvisioned", reply.path("error").asText(), reply.toString());
        }
    }

    @Test
    void pushMeetingsIsNotSupported() throws Exception {
        assertEquals("IncorrectlyProvisioned", send("pushmeetings").path("error").asText());
    }
}
