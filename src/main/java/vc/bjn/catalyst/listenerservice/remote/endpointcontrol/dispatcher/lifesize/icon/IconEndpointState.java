package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.lifesize.icon;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Call state read from a Lifesize Icon: its reply listing the conference's call ids.
 */
public class IconEndpointState {
  /**
   * Package-private; filled and read by classes of this package.
   */
  JsonNode callIds;
}
