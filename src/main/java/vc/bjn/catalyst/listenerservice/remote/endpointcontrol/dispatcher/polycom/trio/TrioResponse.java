package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.trio;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A Trio reply: its status code and its "data" object.
 */
public class TrioResponse {
  /**
   * Immutable once built; the status is the parsed enum, not the raw code.
   */
  private final TrioStatus status;
  private final JsonNode data;

  public TrioResponse(TrioStatus status, JsonNode data) {
    this.status = status;
    this.data = data;
  }

  public TrioStatus getStatus() {
    return status;
  }

  public JsonNode getData() {
    return data;
  }
}
