/*
 * Runs the STARLEAF_HTTP endpoint's dial, callstate, mute, hangup and pushmeetings jobs through
 * CommandPath against a StarLeafDevice on port 18011. Each test sets device fields directly, sends
 * the job, and reads either the reply's result or the device fields the job should have changed.
 * The device is closed at the end of each test so the port is free for the next one.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.starleaf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import standin.StarLeafDevice;
import vc.bjn.catalyst.listenerservice.CommandPath;

/**
 * The STARLEAF_HTTP endpoint's jobs through the command path, against the StarLeaf stand-in.
 */
class StarLeafHttpDispatcherTest {

	/**
	 * Each job goes to the STARLEAF_HTTP endpoint type, with keyValues as name, value pairs.
	 */
	private static JsonNode send(String type, Object... keyValues) throws Exception {
		return CommandPath.get().send(type, "STARLEAF_HTTP", keyValues);
	}

	@Test
	void dialSendsTheNumber() throws Exception {
		try (StarLeafDevice device = StarLeafDevice.start(18011)) {
			assertTrue(send("dial", "dialString", "1234567@bridge.example").path("result").asBoolean());
			assertTrue(device.inCall);
			// The dial string must reach the device unchanged, with no dial-style rewriting.
			assertEquals("1234567@bridge.example", device.dialled);
		}
	}

	@Test
	void callStateReadsCallsAndAudio() throws Exception {
		try (StarLeafDevice device = StarLeafDevice.start(18011)) {
			device.inCall = true;
			// A dialled number is set as well as inCall, so the callstate job has a call entry to
			// read.
			device.dialled = "1234567@bridge.example";
			device.muted = true;
			JsonNode state = send("callstate").path("result");
			assertTrue(state.path("callActive").asBoolean(), state.toString());
			assertTrue(state.path("microphoneMuted").asBoolean());
		}
	}

	@Test
	void muteUnmuteAndHangUp() throws Exception {
		try (StarLeafDevice device = StarLeafDevice.start(18011)) {
			device.inCall = true;
			assertTrue(send("mute", "muted", true).path("result").asBoolean());
			assertTrue(device.muted);
			// Unmuting is checked in the same call, so the job has to send both directions and not
			// only set mute.
			assertTrue(send("mute", "muted", false).path("result").asBoolean());
			assertFalse(device.muted);
			assertTrue(send("hangup").path("result").asBoolean());
			assertFalse(device.inCall);
		}
	}

	@Test
	void pushMeetingsIsNotSupported() throws Exception {
		// Runs without a device, so the error comes back without any device exchange.
		assertEquals("IncorrectlyProvisioned", send("pushmeetings").path("error").asText());
	}
}
