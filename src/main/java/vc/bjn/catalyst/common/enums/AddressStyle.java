package vc.bjn.catalyst.common.enums;

/**
 * How the bridge is written in a dial string: by its IP address or by its host name.
 */
public enum AddressStyle
{
	/**
	 * Jackson reads and writes constants by name, so renaming one changes the JSON.
	 */
	IP_ADDRESS,
	HOST_NAME
}
