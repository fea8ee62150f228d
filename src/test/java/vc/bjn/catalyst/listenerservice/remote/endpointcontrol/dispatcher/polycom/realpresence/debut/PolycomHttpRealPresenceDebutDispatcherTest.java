/*
 * Runs join, hangup, callstate, mute and pushmeetings jobs for the POLYCOM_HTTP_REALPRESENCE_DEBUT
 * endpoint through CommandPath. Each test uses a PolycomDebutDevice on port 18005, which is closed
 * at the end of the test. The push test reads the JSON calendar settings the device received and
 * passes their fields to CalendarPush.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.realpresence.debut;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import standin.PolycomDebutDevice;
import vc.bjn.catalyst.listenerservice.CommandPath;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.CalendarPush;

/** RealPresence Debut jobs through the command path, against the Debut stand-in. */
class PolycomHttpRealPresenceDebutDispatcherTest {

    /**
     * Sends a job of the given type to the POLYCOM_HTTP_REALPRESENCE_DEBUT endpoint. keyValues are
     * alternating names and values.
     */
    private static JsonNode send(String type, Object... keyValues) throws Exception {
        return CommandPath.get().send(type, "POLYCOM_HTTP_REALPRESENCE_DEBUT", keyValues);
    }

    @Test
    void join() throws Exception {
        try (var device = PolycomDebutDevice.start(18005)) {
            assertTrue(send("join", "meetingId", "abc123").path("result").asBoolean());
            assertTrue(device.inCall && device.dialled.contains("1234567"));
        }
    }

    @Test
    void hangUp() throws Exception {
        try (var device = PolycomDebutDevice.start(18005)) {
            device.inCall = true;
            assertTrue(send("hangup").path("result").asBoolean());
            assertFalse(device.inCall);
        }
    }

    @Test
    void callState() throws Exception {
        try (var device = PolycomDebutDevice.start(18005)) {
            // Both flags are set to true in one chained assignment. dialled then supplies
            // callActiveInfo.
            device.inCall = device.muted = true;
            device.dialled = "sip:room@bridge";
            // The system-details cache is cleared before callstate, whose reply also carries the
            // software version checked below.
            CommandPath.get().bean(PolycomHttpRealPresenceDebutDispatcher.class).clearSystemDetailsCache();
            JsonNode state = send("callstate").path("result");
            assertTrue(state.path("callActive").asBoolean() && state.path("microphoneMuted").asBoolean());
            assertEquals("sip:room@bridge", state.path("callActiveInfo").asText());
            assertEquals("1.3.2", state.path("softwareVersion").asText());
        }
    }

    @Test
    void mute() throws Exception {
        try (var device = PolycomDebutDevice.start(18005)) {
            send("mute", "muted", true);
            assertTrue(device.muted);
        }
    }

    @Test
    void push() throws Exception {
        try (var device = PolycomDebutDevice.start(18005)) {
            assertTrue(send("pushmeetings").path("result").asBoolean());
            JsonNode settings = device.calendarSettings;
            // The settings are passed as the failure message, so a wrong push shows exactly what
            // arrived.
            assertTrue(settings.path("enabled").asBoolean(), String.valueOf(settings));
            // withPort is true. Fields are read with path and asText, so a missing one fails the
            // comparison instead of throwing.
            CalendarPush.assertPointsAtListener("POLYCOM_HTTP_REALPRESENCE_DEBUT", true, settings.path("serverAddress").asText(),
                    settings.path("domain").asText(), settings.path("username").asText(), settings.path("password").asText(),
                    settings.path("mailboxAddress").asText());
        }
    }
}
