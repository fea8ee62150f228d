package vc.bjn.catalyst.common.enums;

/**
 * Singular location to define the names of frequent analytics events so that they remain consistent
 */
@SuppressWarnings("unused")
public enum AnalyticsEventName
{
	JOIN("Join"),
	HANGUP("Hang up"),
	SCHEDULE("Schedule"),
	MUTE_MIC("Mute mic"),
	UNMUTE_MIC("Unmute mic"),
	INSERT_ENDPOINT("Insert Endpoint"),
	DELETE_ENDPOINT("Delete Endpoint"),
	PUSH_MEETINGS("Push Meetings"),
	CALL_STATE("Call State"),
	LISTENER_HEALTH("Listener Health"),
	ZERO_TOUCH_ACCESS_TOKEN("Zero Touch Access Token");

	/**
	 * getEventName returns this string, not the constant name; editing the text changes the event
	 * name for every caller.
	 */
	private final String eventName;

	private AnalyticsEventName(final String eventName)
	{
		this.eventName = eventName;
	}

	public String getEventName()
	{
		return this.eventName;
	}
}
