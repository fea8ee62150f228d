/*
 * Runs join, hangup, callstate, mute and pushmeetings jobs for the POLYCOM_HTTP_HDX endpoint
 * through CommandPath against a PolycomHdxDevice on port 18002. hangUp and callState also check
 * error mapping. One case uses a ScriptedDevice on the same port after the first device is closed;
 * the other has nothing listening at all. The push test passes the calendar form fields the device
 * received to CalendarPush for checking.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.hdx;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import standin.PolycomHdxDevice;
import vc.bjn.catalyst.listenerservice.CommandPath;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.CalendarPush;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.ScriptedDevice;

/** HDX jobs through the command path, against the HDX stand-in. */
class PolycomHttpHdxDispatcherTest {

    /**
     * Sends a job of the given type to the POLYCOM_HTTP_HDX endpoint. keyValues are alternating
     * names and values.
     */
    private static JsonNode send(String type, Object... keyValues) throws Exception {
        return CommandPath.get().send(type, "POLYCOM_HTTP_HDX", keyValues);
    }

    @Test
    void join() throws Exception {
        try (var device = PolycomHdxDevice.start(18002)) {
            assertTrue(send("join", "meetingId", "abc123").path("result").asBoolean());
            assertTrue(device.inCall && device.dialled.contains("1234567"));
        }
    }

    @Test
    void hangUp() throws Exception {
        try (var device = PolycomHdxDevice.start(18002)) {
            device.inCall = true;
            assertTrue(send("hangup").path("result").asBoolean());
            assertFalse(device.inCall);
        }
        // This runs after the first device is closed, so port 18002 is free. The scripted 503 on
        // the command POST is reported as Unavailable.
        try (var device = new ScriptedDevice(18002, "POST /a_apicommand.cgi", "503", "text/plain", "busy")) {
            assertEquals("Unavailable", send("hangup").path("error").asText());
        }
    }

    @Test
    void callState() throws Exception {
        // No device is running yet, so the job cannot connect and fails as
        // ExternalSystemUnreachable.
        assertEquals("ExternalSystemUnreachable", send("callstate").path("error").asText());
        try (var device = PolycomHdxDevice.start(18002)) {
            // The chained assignment sets both inCall and muted to true.
            device.inCall = device.muted = true;
            device.dialled = "sip:room@bridge";
            // The system-details cache is cleared after the device fields are set, just before the
            // callstate query that reads the model name.
            CommandPath.get().bean(PolycomHttpHdxDispatcher.class).clearSystemDetailsCache();
            JsonNode state = send("callstate").path("result");
            assertTrue(state.path("callActive").asBoolean() && state.path("microphoneMuted").asBoolean());
            assertEquals("sip:room@bridge", state.path("callActiveInfo").asText());
            assertEquals("HDX stand-in", state.path("systemModelName").asText());
        }
    }

    @Test
    void mute() throws Exception {
        try (var device = PolycomHdxDevice.start(18002)) {
            send("mute", "muted", true);
            assertTrue(device.muted);
        }
    }

    @Test
    void push() throws Exception {
        try (var device = PolycomHdxDevice.start(18002)) {
            assertTrue(send("pushmeetings").path("result").asBoolean());
            var form = device.calendar;
            assertEquals("on", form.get("calendarenable"));
            // withPort is true, so the calendar server must carry the listener's port.
            CalendarPush.assertPointsAtListener("POLYCOM_HTTP_HDX", true, form.get("calendarserver"), form.get("calendardomain"),
                    form.get("calendarusername"), form.get("calendarpassword"), form.get("calendarmailbox"));
        }
    }
}
