/*
 * Drives join, callstate, mute, hangup and pushmeetings for the SONY_HTTP_PCSXG80 endpoint through
 * CommandPath, and checks the replies and the state of a SonyDevice on port 18013. Each test opens
 * the device in try-with-resources, so it is closed before the next test reuses the port. Results
 * are read with Jackson's path, so a missing field reads as false or empty and fails an assertion
 * rather than throwing.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.sony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import standin.SonyDevice;
import vc.bjn.catalyst.listenerservice.CommandPath;

/**
 * The SONY_HTTP_PCSXG80 endpoint's jobs through the command path, against the Sony stand-in. The
 * sample endpoint uses the enterprise's custom dial style, which is kept.
 */
class SonyPcsXg80HttpDispatcherTest {

	/**
	 * Sends a job of the given type for this endpoint type, with keyValues as alternating names
	 * and values, and returns the whole JSON reply.
	 */
	private static JsonNode send(String type, Object... keyValues) throws Exception {
		return CommandPath.get().send(type, "SONY_HTTP_PCSXG80", keyValues);
	}

	@Test
	void joinDialsInTheEndpointsCustomDialStyle() throws Exception {
		try (SonyDevice device = SonyDevice.start(18013)) {
			assertTrue(send("join", "meetingId", "abc123").path("result").asBoolean());
			assertTrue(device.inCall);
			// Only the part before '@' is fixed by the endpoint's dial style, so the assertion
			// checks a prefix and prints the full dial string when it fails.
			assertTrue(device.dialled.startsWith("1234567*4321@"), device.dialled);
		}
	}

	@Test
	void callStateIsScrapedFromThePages() throws Exception {
		try (SonyDevice device = SonyDevice.start(18013)) {
			device.inCall = true;
			device.muted = true;
			JsonNode state = send("callstate").path("result");
			assertTrue(state.path("callActive").asBoolean(), state.toString());
			assertTrue(state.path("microphoneMuted").asBoolean());
		}
	}

	@Test
	void muteTogglesOnlyWhenTheStateDiffers() throws Exception {
		try (SonyDevice device = SonyDevice.start(18013)) {
			assertTrue(send("mute", "muted", true).path("result").asBoolean());
			// The second identical request must still report success without toggling the device
			// back, so the microphone stays muted after two calls.
			assertTrue(send("mute", "muted", true).path("result").asBoolean());
			assertTrue(device.muted);
		}
	}

	@Test
	void hangUpEndsTheCall() throws Exception {
		try (SonyDevice device = SonyDevice.start(18013)) {
			device.inCall = true;
			assertTrue(send("hangup").path("result").asBoolean());
			assertFalse(device.inCall);
		}
	}

	@Test
	void pushMeetingsIsNotSupported() throws Exception {
		// No device is started in this test, so the expected error needs no reply from a device.
		assertEquals("IncorrectlyProvisioned", send("pushmeetings").path("error").asText());
	}
}
