package vc.bjn.catalyst.common.enums;

import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * The call signalling an endpoint is told to use.
 */
public enum SignalingProtocol
{
	H323,
	SIP;

	/**
	 * Picks the value matching the endpoint's signalling protocol.
	 *
	 * @return {@code whenUnset} when the endpoint names none, else {@code h323} or {@code sip}
	 */
	public static <T> T getForEndpoint(final Endpoint endpoint, final T whenUnset, final T h323, final T sip)
	{
		// The endpoint must not be null.
		final SignalingProtocol protocol = endpoint.getSignalingProtocol();
		if (protocol == null)
		{
			return whenUnset;
		}
		// Anything other than H323 gets the sip value, so a new constant would fall to sip too.
		return protocol == H323 ? h323 : sip;
	}
}
