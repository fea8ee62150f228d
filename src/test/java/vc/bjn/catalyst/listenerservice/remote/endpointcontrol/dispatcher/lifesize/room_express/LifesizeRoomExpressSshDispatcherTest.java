/*
 * Runs join, hangup, callstate, mute and pushmeetings jobs for the LIFESIZE_SSH endpoint through
 * CommandPath. Each test starts a LifesizeSshDevice on port 18007, which try-with-resources closes
 * at the end of the test. The push test runs two pushes to check which contacts survive. Both the
 * first push's entries and a contact the push did not make are checked.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.lifesize.room_express;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import standin.LifesizeSshDevice;
import vc.bjn.catalyst.listenerservice.CommandPath;

/** Lifesize Room/Express jobs through the command path, against the SSH stand-in. */
class LifesizeRoomExpressSshDispatcherTest {

	/**
	 * Sends a job of the given type to the LIFESIZE_SSH endpoint. keyValues are alternating names
	 * and values.
	 */
	private static JsonNode send(String type, Object... keyValues) throws Exception {
		return CommandPath.get().send(type, "LIFESIZE_SSH", keyValues);
	}

	@Test
	void join() throws Exception {
		try (var device = LifesizeSshDevice.start(18007)) {
			assertTrue(send("join", "meetingId", "abc123").path("result").asBoolean());
			assertTrue(device.inCall && device.dialled.contains("1234567"));
		}
	}

	@Test
	void hangUp() throws Exception {
		try (var device = LifesizeSshDevice.start(18007)) {
			device.inCall = true;
			assertTrue(send("hangup").path("result").asBoolean());
			assertFalse(device.inCall);
		}
	}

	@Test
	void callState() throws Exception {
		try (var device = LifesizeSshDevice.start(18007)) {
			// A dial job sets up the call, so callActiveInfo echoes the dial string.
			send("dial", "dialString", "sip:room@bridge");
			device.muted = true;
			// The dispatcher bean's system-details cache is cleared before callstate. The model
			// name and software version are then read in the same query as the call state.
			CommandPath.get().bean(LifesizeRoomExpressSshDispatcher.class).clearSystemDetailsCache();
			JsonNode state = send("callstate").path("result");
			assertTrue(state.path("callActive").asBoolean() && state.path("microphoneMuted").asBoolean());
			assertEquals("sip:room@bridge", state.path("callActiveInfo").asText());
			assertEquals("Room stand-in", state.path("systemModelName").asText());
			assertEquals("5.0.9", state.path("softwareVersion").asText());
		}
	}

	@Test
	void mute() throws Exception {
		try (var device = LifesizeSshDevice.start(18007)) {
			send("mute", "muted", true);
			assertTrue(device.muted);
		}
	}

	@Test
	void push() throws Exception {
		try (var device = LifesizeSshDevice.start(18007)) {
			// Front desk is a contact the push did not create, and it must survive both pushes.
			device.contacts.put("Front desk", Map.of("-n", "100"));
			assertTrue(send("pushmeetings").path("result").asBoolean());
			// An entry an earlier push left for a meeting since dropped goes with the next push.
			device.contacts.put("Mon 09:00 Dropped", device.contacts.get("Tue 10:00 Weekly sync"));
			assertTrue(send("pushmeetings").path("result").asBoolean());
			// 15:00 UTC in the stand-in's zone (America/New_York), in its language (English).
			assertTrue(device.contacts.containsKey("Tue 10:00 Weekly sync"), device.contacts.keySet().toString());
			assertTrue(device.contacts.containsKey("Front desk"));
			// The count of three is Front desk plus the two meeting contacts. So the copied
			// Dropped entry was removed while Front desk was kept.
			assertEquals(3, device.contacts.size());
			assertEquals(2, device.meetings.size());
			// The push also turns on the meetings directory, on top of writing contacts and
			// meetings.
			assertTrue(device.meetingsDirectoryEnabled);
		}
	}
}
