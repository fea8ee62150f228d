package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.lifesize.room_express;

import java.util.Locale;

import org.joda.time.DateTimeZone;

/**
 * What a push needs to know about a Lifesize Room or Express: its time zone, its language and the
 * call speed its contacts dial at.
 */
public class LifesizeRoomBookingOptions {

	private final DateTimeZone timeZone;
	private final Locale locale;
	/**
	 * This goes unquoted after "-b" in each contact's arguments, so it must be one token. The zone
	 * and locale only shape how entry names print the start time.
	 */
	private final String callSpeed;

	public LifesizeRoomBookingOptions(final DateTimeZone timeZone, final Locale locale, final String callSpeed) {
		this.timeZone = timeZone;
		this.locale = locale;
		this.callSpeed = callSpeed;
	}

	public DateTimeZone getTimeZone() {
		return this.timeZone;
	}

	public Locale getLocale() {
		return this.locale;
	}

	public String getCallSpeed() {
		return this.callSpeed;
	}
}
