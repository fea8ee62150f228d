package vc.bjn.catalyst.data.validation;

import java.util.regex.Pattern;

/**
 * Patterns for parts of an e-mail address.
 */
public final class EmailAddressPattern
{
	/** The part before the "@": dot-separated runs of letters, digits and the allowed symbols. */
	public static final Pattern LOCAL_PART = Pattern.compile("[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*");

	/**
	 * Not instantiable. LOCAL_PART has no anchors, so test with matches(), not find().
	 */
	private EmailAddressPattern()
	{
	}
}
