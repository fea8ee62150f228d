package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.trio;

/**
 * Call state read from a Trio: its call status reply, or null when no call exists.
 */
public class TrioEndpointState {
  /**
   * Package-private; null when the Trio reports no call.
   */
  TrioResponse response;
}
