package vc.bjn.catalyst.common.enums;

/**
 * Optional actions a control protocol may support.
 */
public enum EndpointCapability
{
	/**
	 * Jackson reads and writes constants by name, so renaming one changes the JSON.
	 */
	MUTE_MICROPHONE,
	CALENDAR_PUSH
}
