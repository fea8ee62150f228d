package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.lifesize.room_express;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTimeZone;

/**
 * Reads the time zone and language a Lifesize Room or Express reports.
 */
public final class LifesizeRoomLocalization {

	/**
	 * The pattern is anchored at the start, and anything after the offset is ignored. "GMT-05:00
	 * Eastern Time" gives sign "-", hours "5" and minutes "00"; "UTC+5:30" gives "+", "5" and
	 * "30".
	 */
	private static final Pattern GMT_OFFSET = Pattern.compile("^(?:GMT|UTC)\\s*([+-])(\\d{1,2})(?::?(\\d{2}))?");

	private LifesizeRoomLocalization() {
	}

	/**
	 * The zone for a reported time zone: a zone id such as "America/New_York" (spaces may stand for
	 * underscores), or an offset such as "GMT-05:00 Eastern Time". Anything else gives UTC.
	 */
	public static DateTimeZone lifesizeTimeZoneToIANA(final String timeZone) {
		final String trimmed = timeZone == null ? "" : timeZone.trim();
		try {
			// Spaces are turned into underscores first, so "America/New York" resolves as
			// "America/New_York". An id Joda does not know throws, which leads to the offset form.
			return DateTimeZone.forID(trimmed.replace(' ', '_'));
		} catch (final IllegalArgumentException notAnId) {
			final Matcher offset = LifesizeRoomLocalization.GMT_OFFSET.matcher(trimmed);
			if (!offset.find()) {
				return DateTimeZone.UTC;
			}
			final int sign = "-".equals(offset.group(1)) ? -1 : 1;
			final int minutes = offset.group(3) == null ? 0 : Integer.parseInt(offset.group(3));
			// Minutes carry the sign as well. That way "GMT-00:30", whose hours are zero, still
			// comes out as minus thirty minutes, and "GMT-05:30" gives -5:30.
			return DateTimeZone.forOffsetHoursMinutes(sign * Integer.parseInt(offset.group(2)), sign * minutes);
		}
	}

	/**
	 * The locale for a reported language: its name in English or in itself ("German", "Deutsch"), or
	 * a tag such as "de_DE". Anything else gives English.
	 */
	public static Locale languageToLocale(final String language) {
		final String trimmed = language == null ? "" : language.trim();
		for (final Locale locale : Locale.getAvailableLocales()) {
			// Locales with no language are skipped. Only the language is kept, so "Deutsch" gives
			// "de" with no country. The first matching available locale wins.
			if (!locale.getLanguage().isEmpty() && (trimmed.equalsIgnoreCase(locale.getDisplayLanguage(Locale.ENGLISH)) || trimmed.equalsIgnoreCase(locale.getDisplayLanguage(locale)))) {
				return new Locale(locale.getLanguage());
			}
		}
		// Underscored tags are read as hyphenated ones, so "de_DE" becomes "de-DE". A string Java
		// cannot read as a tag has no language and falls back to English.
		final Locale tagged = Locale.forLanguageTag(trimmed.replace('_', '-'));
		return tagged.getLanguage().isEmpty() ? Locale.ENGLISH : tagged;
	}
}
