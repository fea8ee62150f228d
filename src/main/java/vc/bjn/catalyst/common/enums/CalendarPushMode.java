package vc.bjn.catalyst.common.enums;

/**
 * Whether meetings are pushed to an endpoint's calendar.
 */
public enum CalendarPushMode
{
	/**
	 * Jackson reads and writes constants by name, so renaming one changes the JSON.
	 */
	ENABLED,
	DISABLED
}
