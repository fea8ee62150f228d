/*
 * Runs join, hangup, callstate, mute and pushmeetings jobs for the LIFESIZE_HTTP_ICON endpoint
 * through CommandPath. Each test starts a LifesizeIconDevice on port 18008, which is closed at the
 * end of the test. Tests check the device fields the job changed, or preset fields and read them
 * back through callstate.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.lifesize.icon;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import standin.LifesizeIconDevice;
import vc.bjn.catalyst.listenerservice.CommandPath;

/** Lifesize Icon jobs through the command path, against the Icon stand-in. */
class LifesizeHttpIconDispatcherTest {

  /**
   * Sends a job of the given type to the LIFESIZE_HTTP_ICON endpoint. keyValues are alternating
   * names and values.
   */
  private static JsonNode send(String type, Object... keyValues) throws Exception {
    return CommandPath.get().send(type, "LIFESIZE_HTTP_ICON", keyValues);
  }

  @Test
  void join() throws Exception {
    try (var device = LifesizeIconDevice.start(18008)) {
      assertTrue(send("join", "meetingId", "abc123").path("result").asBoolean());
      assertTrue(device.inCall && device.dialled.contains("1234567"));
    }
  }

  @Test
  void hangUp() throws Exception {
    try (var device = LifesizeIconDevice.start(18008)) {
      device.inCall = true;
      assertTrue(send("hangup").path("result").asBoolean());
      assertFalse(device.inCall);
    }
  }

  @Test
  void callState() throws Exception {
    try (var device = LifesizeIconDevice.start(18008)) {
      // The call is set up by a real dial job, so the dialled string appears as callActiveInfo.
      send("dial", "dialString", "sip:room@bridge");
      device.muted = true;
      // The dispatcher bean's system-details cache is cleared after the device state is set, so
      // the callstate below is the first query afterwards.
      CommandPath.get().bean(LifesizeHttpIconDispatcher.class).clearSystemDetailsCache();
      JsonNode state = send("callstate").path("result");
      assertTrue(state.path("callActive").asBoolean() && state.path("microphoneMuted").asBoolean());
      assertEquals("sip:room@bridge", state.path("callActiveInfo").asText());
      assertEquals("Lifesize Icon stand-in", state.path("systemModelName").asText());
    }
  }

  @Test
  void mute() throws Exception {
    try (var device = LifesizeIconDevice.start(18008)) {
      send("mute", "muted", true);
      assertTrue(device.muted);
    }
  }

  @Test
  void push() throws Exception {
    try (var device = LifesizeIconDevice.start(18008)) {
      // Entry 999 is seeded before the push. The exact key-set check below shows the push removed
      // it and left only the two meeting entries.
      device.entries.put("999", JsonNodeFactory.instance.objectNode().put("id", "999"));
      assertTrue(send("pushmeetings").path("result").asBoolean());
      assertTrue(device.managerEnabled);
      // The stable booking ids of instances abc123 and def456.
      assertEquals(Set.of("11256100", "14611543"), device.entries.keySet());
      // Entries are keyed by booking id and carry the dialled number, so the meeting number
      // appears in the entry's number field.
      assertTrue(device.entries.get("11256100").path("number").asText().contains("1234567"));
    }
  }
}
