/*
 * Runs join, callstate, mute, hangup, pushmeetings and capabilities jobs for the MESH endpoint
 * through CommandPath. Each test starts a MeshDevice on port 18010 and closes it at the end. The
 * tests check what the device recorded: the meeting posted, the flags set, and the ids pushed.
 * They also check how the service's own status and reported capabilities reach the reply.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.mesh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import standin.MeshDevice;
import vc.bjn.catalyst.listenerservice.CommandPath;

/**
 * The MESH endpoint's jobs through the command path, against the Mesh service stand-in.
 */
class MeshDispatcherTest {

    /**
     * Sends a job of the given type to the MESH endpoint. keyValues are alternating names and
     * values.
     */
    private static JsonNode send(String type, Object... keyValues) throws Exception {
        return CommandPath.get().send(type, "MESH", keyValues);
    }

    @Test
    void joinPostsTheMeetingToTheService() throws Exception {
        try (MeshDevice device = MeshDevice.start(18010)) {
            assertTrue(send("join", "meetingId", "abc123").path("result").asBoolean());
            assertTrue(device.inCall);
            assertEquals("1234567", device.meetingId);
        }
    }

    @Test
    void joinLeavesARoomAlreadyInACallAlone() throws Exception {
        try (MeshDevice device = MeshDevice.start(18010)) {
            device.inCall = true;
            assertTrue(send("join", "meetingId", "abc123").path("result").asBoolean());
            // With the device already in a call, join still reports success but posts no meeting,
            // so meetingId stays null.
            assertEquals(null, device.meetingId);
        }
    }

    @Test
    void callStateComesFromTheServiceStatus() throws Exception {
        try (MeshDevice device = MeshDevice.start(18010)) {
            device.inCall = true;
            device.muted = true;
            JsonNode state = send("callstate").path("result");
            // Both flags are preset, so this shows callstate reading them from the service's
            // status.
            assertTrue(state.path("callActive").asBoolean(), state.toString());
            assertTrue(state.path("microphoneMuted").asBoolean());
        }
    }

    @Test
    void muteAndHangUp() throws Exception {
        try (MeshDevice device = MeshDevice.start(18010)) {
            device.inCall = true;
            // Mute is sent while the preset call stands, and hangup then ends that same call.
            assertTrue(send("mute", "muted", true).path("result").asBoolean());
            assertTrue(device.muted);
            assertTrue(send("hangup").path("result").asBoolean());
            assertFalse(device.inCall);
        }
    }

    @Test
    void pushMeetingsPutsTheEndpointsMeetings() throws Exception {
        try (MeshDevice device = MeshDevice.start(18010)) {
            assertTrue(send("pushmeetings").path("result").asBoolean());
            // List equality is positional, so the order of the pushed ids is checked too.
            assertEquals(List.of("1234567", "7654321"), device.pushedMeetingIds);
        }
    }

    @Test
    void capabilitiesAreThoseTheServiceReportsOn() throws Exception {
        try (MeshDevice device = MeshDevice.start(18010, "CALENDAR_PUSH=false")) {
            // With CALENDAR_PUSH=false given to the device, MUTE_MICROPHONE is the only capability
            // left. It is compared as exact JSON array text.
            assertEquals("[\"MUTE_MICROPHONE\"]", send("capabilities").path("result").toString());
        }
    }
}
