/*
 * Exercises the TANDBERG_HTTP endpoint through CommandPath against a TandbergDevice on port 18001,
 * which can be started with a firmware name such as CE, ROOMOS, TC or F. The tests cover joining,
 * hanging up, call state with booking and system details, mute on both the usual path and the F
 * firmware's microphone configuration, pushing bookings and macros, SIP registration on ROOMOS,
 * and a password mismatch. The TandbergHttpDispatcher bean caches system details between calls, so
 * tests that compare model name or version clear that cache first. Each device is closed in
 * try-with-resources before the next test binds the same port.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import standin.TandbergDevice;
import vc.bjn.catalyst.listenerservice.CommandPath;

/**
 * The TANDBERG_HTTP endpoint's jobs through the command path, against the Tandberg stand-in.
 */
class TandbergHttpDispatcherTest {

    /**
     * Sends one job for the TANDBERG_HTTP endpoint type and returns the full reply, so error
     * fields can be asserted as well as results.
     */
    private static JsonNode send(String type, Object... keyValues) throws Exception {
        return CommandPath.get().send(type, "TANDBERG_HTTP", keyValues);
    }

    /** The next call state reads the system details again. */
    private static JsonNode callStateWithDetails() throws Exception {
        // Without this, a model name or software version cached from an earlier device, possibly
        // with other firmware, would be returned in place of the current device's values.
        CommandPath.get().bean(TandbergHttpDispatcher.class).clearSystemDetailsCache();
        return send("callstate").path("result");
    }

    @Test
    void joinDialsTheMeetingsDialString() throws Exception {
        try (TandbergDevice device = TandbergDevice.start(18001)) {
            JsonNode reply = send("join", "meetingId", "abc123");
            assertTrue(reply.path("result").asBoolean(), reply.toString());
            assertTrue(device.inCall);
            // Only part of the dial string is pinned, since the test only needs it to contain
            // "1234567".
            assertTrue(device.dialled.contains("1234567"), device.dialled);
        }
    }

    @Test
    void hangUpEndsTheCall() throws Exception {
        try (TandbergDevice device = TandbergDevice.start(18001)) {
            device.inCall = true;
            JsonNode reply = send("hangup");
            assertTrue(reply.path("result").asBoolean(), reply.toString());
            assertFalse(device.inCall);
        }
    }

    @Test
    void callStateReadsCallMuteBookingAndSystem() throws Exception {
        try (TandbergDevice device = TandbergDevice.start(18001)) {
            device.inCall = true;
            device.muted = true;
            // The booking id set on the device is expected back unchanged as callActiveInfo.
            device.bookingId = "11256100";
            JsonNode state = callStateWithDetails();
            assertTrue(state.path("callActive").asBoolean(), state.toString());
            assertTrue(state.path("microphoneMuted").asBoolean());
            assertEquals("11256100", state.path("callActiveInfo").asText());
            assertEquals("Stand-in CE codec", state.path("systemModelName").asText());
            assertEquals("ce9.15.3.17", state.path("softwareVersion").asText());
        }
    }

    @Test
    void muteAndUnmute() throws Exception {
        try (TandbergDevice device = TandbergDevice.start(18001)) {
            assertTrue(send("mute", "muted", true).path("result").asBoolean());
            // Mute is read through microphoneMuted() and not a plain field, so the job must change
            // whatever state that method reads.
            assertTrue(device.microphoneMuted());
            assertTrue(send("mute", "muted", false).path("result").asBoolean());
            assertFalse(device.microphoneMuted());
        }
    }

    @Test
    void pushMeetingsPostsBookingsAndInstallsTheMacros() throws Exception {
        try (TandbergDevice device = TandbergDevice.start(18001)) {
            JsonNode reply = send("pushmeetings");
            assertTrue(reply.path("result").asBoolean(), reply.toString());
            // The job must post two bookings, and the first must carry Id "11256100" and Title
            // "Weekly sync".
            assertEquals(2, device.bookings.size());
            Map<String, String> booking = device.bookings.get(0);
            assertEquals("11256100", booking.get("Id"));
            assertEquals("Weekly sync", booking.get("Title"));
            // List.copyOf keeps the key set's iteration order, so this comparison also checks the
            // order in which the two macros appear in device.macros.
            assertEquals(List.of("Ghost Dance - 1.0.0", "Virgin Moon - 1.0.0"), List.copyOf(device.macros.keySet()));
            // Every installed macro must be active and have a script that starts with a
            // CONFIGURATION array whose first element is 1.
            assertTrue(device.macros.values().stream().allMatch(m -> m.active && m.script.startsWith("const CONFIGURATION = [1,")));
            // The first macro needs the HttpClient: it was switched on and the cloud's root CA trusted.
            assertEquals("On", device.configValue("HttpClient", "Mode"));
            // The key is compared as given, as the identifier under which the device stores the
            // trusted CA.
            assertTrue(device.trustedCas.containsKey("5fb7ee0633e259dbad0c4c9ae6d38f1a61c7dc25"));
        }
    }

    @Test
    void pushMeetingsOnRoomOsRegistersToTheSipProxy() throws Exception {
        try (TandbergDevice device = TandbergDevice.start(18001, "ROOMOS")) {
            JsonNode reply = send("pushmeetings");
            assertTrue(reply.path("result").asBoolean(), reply.toString());
            // On ROOMOS the push also sets SIP authentication user name, proxy address and URI.
            // The proxy is only required to be non-empty, while the user name and URI are checked
            // exactly.
            assertEquals("TANDBERG_HTTP@endpoints.relay.example", device.configValue("SIP", "Authentication", "UserName"));
            assertFalse(device.configValue("SIP", "Proxy", "Address").isEmpty());
            assertEquals("BoardRoom4B", device.configValue("SIP", "URI"));
        }
    }

    @Test
    void aWrongPasswordIsAnAuthenticationFailure() throws Exception {
        try (TandbergDevice device = TandbergDevice.start(18001)) {
            // Changes the password the device expects, so the credentials stored for the endpoint
            // no longer match and the job must report AuthenticationFailed.
            device.setPassword("not-the-stored-one");
            JsonNode reply = send("callstate");
            assertEquals("AuthenticationFailed", reply.path("error").asText(), reply.toString());
        }
    }

    @Test
    void theStatusDocumentChoosesTheFirmware() throws Exception {
        // Map.of has no fixed iteration order, so the firmwares may run in any order. This is why
        // each pass clears the details cache and starts a new device.
        Map<String, String> versions = Map.of("CE", "ce9.15.3.17", "ROOMOS", "roomos11.5.1.5", "TC", "TC7.3.21",
            "F", "F9.3.3");
        for (Map.Entry<String, String> firmware : versions.entrySet()) {
            try (TandbergDevice device = TandbergDevice.start(18001, firmware.getKey())) {
                JsonNode state = callStateWithDetails();
                assertEquals(firmware.getValue(), state.path("softwareVersion").asText(), state.toString());
                assertEquals("Stand-in " + firmware.getKey() + " codec", state.path("systemModelName").asText());
                // A freshly started device has no call, so callActive must be false for every
                // firmware.
                assertFalse(state.path("callActive").asBoolean());
            }
        }
    }

    @Test
    void muteOnFChangesTheMicrophoneConfiguration() throws Exception {
        try (TandbergDevice device = TandbergDevice.start(18001, "F")) {
            assertTrue(send("mute", "muted", true).path("result").asBoolean());
            // On F firmware, muting is expected to switch the Audio Microphones Mode configuration
            // to "Off".
            assertEquals("Off", device.configValue("Audio", "Microphones", "Mode"));
            // Only microphoneMuted is read here, so the cache is not cleared.
            assertTrue(send("callstate").path("result").path("microphoneMuted").asBoolean());
        }
    }
}
