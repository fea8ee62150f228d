/*
 * Runs join, callstate, mute, hangup and pushmeetings jobs for the RADVISION_TCP_SCOPIA endpoint
 * through CommandPath against a ScopiaDevice on port 18015. One test binds a bare ServerSocket to
 * that port instead, which accepts the connection and never answers. That test checks that the job
 * fails within a bound and that the listener closes the socket. Each device or socket is closed by
 * try-with-resources.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.radvision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import standin.ScopiaDevice;
import vc.bjn.catalyst.listenerservice.CommandPath;

/**
 * The RADVISION_TCP_SCOPIA endpoint's jobs through the command path, against the Scopia stand-in.
 */
class RadvisionTcpScopiaXtDispatcherTest {

  /**
   * Sends a job of the given type to the RADVISION_TCP_SCOPIA endpoint. keyValues are alternating
   * names and values.
   */
  private static JsonNode send(String type, Object... keyValues) throws Exception {
    return CommandPath.get().send(type, "RADVISION_TCP_SCOPIA", keyValues);
  }

  @Test
  void joinDialsWithTheSignallingTheDeviceReports() throws Exception {
    // The second start argument sets the signalling the device reports. With SIP, the join must
    // dial with a dialProtocol value of 6.
    try (ScopiaDevice device = ScopiaDevice.start(18015, "SIP")) {
      assertTrue(send("join", "meetingId", "abc123").path("result").asBoolean());
      assertTrue(device.inCall);
      assertTrue(device.dialled.contains("1234567"), device.dialled);
      assertEquals("6", device.dialProtocol);
    }
  }

  @Test
  void callStateReadsConnectionStatusAndMute() throws Exception {
    try (ScopiaDevice device = ScopiaDevice.start(18015)) {
      // Both flags are preset, so callstate reads them without an earlier join or mute.
      device.inCall = true;
      device.muted = true;
      JsonNode state = send("callstate").path("result");
      assertTrue(state.path("callActive").asBoolean(), state.toString());
      assertTrue(state.path("microphoneMuted").asBoolean());
    }
  }

  @Test
  void muteAndHangUp() throws Exception {
    try (ScopiaDevice device = ScopiaDevice.start(18015)) {
      device.inCall = true;
      // Mute and hangup both act on the preset call.
      assertTrue(send("mute", "muted", true).path("result").asBoolean());
      assertTrue(device.muted);
      assertTrue(send("hangup").path("result").asBoolean());
      assertFalse(device.inCall);
    }
  }

  @Test
  void anErrorReplyNamesTheFailedCommand() throws Exception {
    try (ScopiaDevice device = ScopiaDevice.start(18015)) {
      // On a freshly started device, hangup gets an error reply. The message must end with CH, the
      // name of the failed command.
      JsonNode reply = send("hangup");
      assertEquals("ExternalSystemResponseException", reply.path("error").asText(), reply.toString());
      assertTrue(reply.path("message").asText().endsWith("CH"), reply.toString());
    }
  }

  @Test
  void aDeviceThatNeverAnswersTheInitIsAnErrorAndItsSocketIsClosed() throws Exception {
    // A plain ServerSocket on the endpoint's port accepts the connection but never replies to the
    // init.
    try (ServerSocket device = new ServerSocket(18015)) {
      CompletableFuture<Boolean> closedByListener = CompletableFuture.supplyAsync(() -> {
        try (Socket socket = device.accept()) {
          // The 15-second read timeout bounds the loop. If it expires, the IOException path
          // returns false and the final assertion fails.
          socket.setSoTimeout(15_000);
          // read returns -1 only when the listener closes its side, so returning true shows the
          // socket was closed.
          while (socket.getInputStream().read() != -1) {
            // reads the init and answers nothing
          }
          return true;
        } catch (java.io.IOException e) {
          return false;
        }
      });
      // The job is aborted if it runs past 20 seconds, so the listener must give up on the
      // unanswered init by itself before then.
      JsonNode reply = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> send("callstate"));
      assertEquals("ExternalSystemResponseException", reply.path("error").asText(), reply.toString());
      // Waits up to 20 seconds for the accepting task's result.
      assertTrue(closedByListener.get(20, TimeUnit.SECONDS));
    }
  }

  @Test
  void pushMeetingsPointsTheDeviceAtThisServer() throws Exception {
    try (ScopiaDevice device = ScopiaDevice.start(18015)) {
      assertTrue(send("pushmeetings").path("result").asBoolean());
      // Only checks that a management server was set on the device, not what its value is.
      assertNotNull(device.managementServer);
    }
  }
}
