package vc.bjn.catalyst.common.enums;

/**
 * Whether a meeting's title may be shown on endpoints.
 */
public enum MeetingVisibility
{
	/**
	 * Jackson reads and writes constants by name, so renaming one changes the JSON.
	 */
	PUBLIC,
	PRIVATE
}
