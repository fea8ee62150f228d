package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.yealink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import standin.YealinkDevice;
import vc.bjn.catalyst.listenerservice.CommandPath;

/**
 * The YEALINK_HTTP_VC endpoint's jobs through the command path, against the Yealink stand-in.
 */
class YealinkHttpDispatcherTest {

    /**
     * Sends one job of the given type for a YEALINK_HTTP_VC endpoint, with the job's fields given
     * as name, value pairs.
     */
    private static JsonNode send(String type, Object... keyValues) throws Exception {
        return CommandPath.get().send(type, "YEALINK_HTTP_VC", keyValues);
    }

    @Test
    void joinDialsInIpPlusStyleWhenTheEndpointHasNoStyle() throws Exception {
        try (YealinkDevice device = YealinkDevice.start(18014)) {
            assertTrue(send("join", "meetingId", "abc123").path("result").asBoolean());
            // In the IP+ style the meeting and passcode come after "##", separated by '#', as in
            // "##1234567#4321". The call type is Auto.
            assertTrue(device.dialled.endsWith("##1234567#4321"), device.dialled);
            assertEquals("Auto", device.callType);
        }
    }

    @Test
    void aDialTheDeviceRefusesIsReported() throws Exception {
        try (YealinkDevice device = YealinkDevice.start(18014)) {
            // A device already in a call refuses the new dial, and the job reports
            // ExternalSystemResponseException.
            device.inCall = true;
            JsonNode reply = send("dial", "dialString", "1234567@bridge.example");
            assertEquals("ExternalSystemResponseException", reply.path("error").asText(), reply.toString());
        }
    }

    @Test
    void callStateReadsCallingContacts() throws Exception {
        try (YealinkDevice device = YealinkDevice.start(18014)) {
            device.inCall = true;
            // A dialled number goes with the active call, as a real call would have one.
            device.dialled = "1234567@bridge.example";
            device.muted = true;
            JsonNode state = send("callstate").path("result");
            assertTrue(state.path("callActive").asBoolean(), state.toString());
            assertTrue(state.path("microphoneMuted").asBoolean());
        }
    }

    @Test
    void muteAndHangUp() throws Exception {
        try (YealinkDevice device = YealinkDevice.start(18014)) {
            device.inCall = true;
            assertTrue(send("mute", "muted", true).path("result").asBoolean());
            assertTrue(device.muted);
            assertTrue(send("hangup").path("result").asBoolean());
            assertFalse(device.inCall);
        }
    }

    @Test
    void pushMeetingsIsNotSupported() throws Exception {
        assertEquals("IncorrectlyProvisioned", send("pushmeetings").path("error").asText());
    }
}
