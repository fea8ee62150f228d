/*
 * Runs join, hangup, callstate and pushmeetings jobs for the CISCO_IX_SSH_SOAP endpoint through
 * CommandPath. Each test starts a CiscoIxDevice on port 18012 and closes it in try-with-resources,
 * so the next test can bind the same port again. Tests either preset device fields before the job
 * or read them afterwards. They also read the result or error field of the JSON reply.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.cisco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import standin.CiscoIxDevice;
import vc.bjn.catalyst.listenerservice.CommandPath;

/**
 * The CISCO_IX_SSH_SOAP endpoint's jobs through the command path, against the Cisco IX stand-in
 * (shell on port 22, calendar service on the endpoint's port).
 */
class CiscoIxSshSoapDispatcherTest {

    /**
     * Sends a job of the given type to the CISCO_IX_SSH_SOAP endpoint. keyValues come as
     * alternating names and values, such as "meetingId", "abc123".
     */
    private static JsonNode send(String type, Object... keyValues) throws Exception {
        return CommandPath.get().send(type, "CISCO_IX_SSH_SOAP", keyValues);
    }

    @Test
    void joinStartsACall() throws Exception {
        try (CiscoIxDevice device = CiscoIxDevice.start(18012)) {
            JsonNode reply = send("join", "meetingId", "abc123");
            // path gives a missing node rather than null, and asBoolean on it is false. An error
            // reply therefore fails here, and the reply text is shown as the message.
            assertTrue(reply.path("result").asBoolean(), reply.toString());
            assertTrue(device.inCall);
            assertTrue(device.dialled.contains("1234567"), device.dialled);
        }
    }

    @Test
    void hangUpEndsTheCall() throws Exception {
        try (CiscoIxDevice device = CiscoIxDevice.start(18012)) {
            // The call is preset on the device, so hangup has something to end without an earlier
            // join.
            device.inCall = true;
            assertTrue(send("hangup").path("result").asBoolean());
            assertFalse(device.inCall);
        }
    }

    @Test
    void callStateIsActiveWhileACallIsAnswered() throws Exception {
        try (CiscoIxDevice device = CiscoIxDevice.start(18012)) {
            device.inCall = true;
            // inCall and dialled are preset, so callstate sees an answered call with no join
            // beforehand.
            device.dialled = "1234567@bridge.example";
            JsonNode state = send("callstate").path("result");
            assertTrue(state.path("callActive").asBoolean(), state.toString());
        }
    }

    @Test
    void pushMeetingsDisplaysTheMeetings() throws Exception {
        try (CiscoIxDevice device = CiscoIxDevice.start(18012)) {
            JsonNode reply = send("pushmeetings");
            assertTrue(reply.path("result").asBoolean(), reply.toString());
            assertEquals(2, device.meetings.size());
            // The first pushed meeting is checked field by field, by its Id and Title.
            assertEquals("11256100", device.meetings.get(0).get("Id"));
            assertEquals("Weekly sync", device.meetings.get(0).get("Title"));
        }
    }

    @Test
    void aRefusedSoapAuthenticationIsAnError() throws Exception {
        try (CiscoIxDevice device = CiscoIxDevice.start(18012)) {
            // The device's password is changed so it no longer matches what the listener sends.
            // The push must then report an error and leave the device with no meetings.
            device.setPassword("not-the-stored-one");
            JsonNode reply = send("pushmeetings", "force", true);
            assertEquals("ExternalSystemResponseException", reply.path("error").asText(), reply.toString());
            assertTrue(device.meetings.isEmpty());
        }
    }
}
