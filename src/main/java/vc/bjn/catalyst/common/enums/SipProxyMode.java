package vc.bjn.catalyst.common.enums;

/**
 * Whether an endpoint is registered with this service's SIP proxy. AUTO registers it when
 * needed; MANUAL leaves the endpoint's SIP settings as they are.
 */
public enum SipProxyMode
{
	/**
	 * Jackson reads and writes constants by name, so renaming one changes the JSON.
	 */
	AUTO,
	MANUAL
}
