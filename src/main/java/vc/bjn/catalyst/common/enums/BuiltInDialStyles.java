package vc.bjn.catalyst.common.enums;

import java.util.ArrayList;
import java.util.List;

import vc.bjn.catalyst.data.entity.DialStyle;

/**
 * Dial styles every enterprise has. Each style's id is the constant's name.
 */
public enum BuiltInDialStyles
{
	/** Meeting (and passcode) as the user part of a URI on the bridge. */
	ANNEX_O("Annex O", "{meetingid}.{passcode}@{host}", "{meetingid}@{host}"),
	/** The bridge address followed by the meeting (and passcode) as an extension. */
	IP_PLUS("IP plus extension", "{host}##{meetingid}#{passcode}", "{host}##{meetingid}");

	/**
	 * One mutable DialStyle is shared by every caller, so callers must not change it.
	 */
	public final DialStyle dialStyle;

	private BuiltInDialStyles(final String name, final String formatWithPasscode, final String formatWithoutPasscode)
	{
		dialStyle = new DialStyle();
		// The id is the constant name, such as "ANNEX_O", so renaming a constant changes the id
		// that endpoints refer to.
		dialStyle.setId(name());
		dialStyle.setName(name);
		dialStyle.setFormatWithPasscode(formatWithPasscode);
		dialStyle.setFormatWithoutPasscode(formatWithoutPasscode);
	}

	/** The style used when an endpoint names none. */
	public static DialStyle getDefault()
	{
		return ANNEX_O.dialStyle;
	}

	public static List<DialStyle> asList()
	{
		final List<DialStyle> styles = new ArrayList<>();
		for (final BuiltInDialStyles style : values())
		{
			// The list is new on each call, but the DialStyle objects in it are the shared ones.
			styles.add(style.dialStyle);
		}
		return styles;
	}
}
