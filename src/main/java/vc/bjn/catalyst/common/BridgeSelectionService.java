package vc.bjn.catalyst.common;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;

/**
 * Chooses the bridge a meeting is dialled on: the host set in the {@code bridge.host} setting
 * (default "localhost").
 */
@Component
public class BridgeSelectionService
{
	@Value("${bridge.host:localhost}")
	private String bridgeHost;

	/**
	 * @return the bridge host name or address for this endpoint and meeting
	 */
	public String lookupBridgeAddress(final Endpoint endpoint, final Meeting meeting)
	{
		// Both arguments are ignored, so every endpoint and meeting get the same host.
		return bridgeHost;
	}
}
