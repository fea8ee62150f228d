package vc.bjn.catalyst.common;

import java.util.Comparator;

/**
 * Orders dotted version strings part by part, numerically where both parts are numbers
 * ("1.10" after "1.9"), otherwise as text. Missing parts count as 0 ("1.2" equals "1.2.0"), and
 * null comes before every version.
 */
public class VersionComparator implements Comparator<String>
{
	@Override
	public int compare(final String a, final String b)
	{
		if (a == null || b == null)
		{
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		// split drops trailing empty parts, so "1.2." compares equal to "1.2".
		final String[] left = a.trim().split("\\.");
		final String[] right = b.trim().split("\\.");
		for (int i = 0; i < Math.max(left.length, right.length); i++)
		{
			// For "1.2" against "1.2.1", the third parts compare as "0" against "1", giving -1.
			final int result = comparePart(i < left.length ? left[i] : "0", i < right.length ? right[i] : "0");
			if (result != 0)
			{
				return result;
			}
		}
		return 0;
	}

	private static int comparePart(final String a, final String b)
	{
		if (a.matches("\\d+") && b.matches("\\d+"))
		{
			// Compared without parsing, so any length of digits works.
			final String x = a.replaceFirst("^0+(?=\\d)", "");
			// Leading zeros are dropped but the last digit is kept, so "007" equals "7" and "000"
			// becomes "0".
			final String y = b.replaceFirst("^0+(?=\\d)", "");
			// A longer run of digits is larger ("10" after "9"); runs of equal length compare as
			// text ("12" before "19").
			return x.length() != y.length() ? Integer.compare(x.length(), y.length()) : Integer.signum(x.compareTo(y));
		}
		// Mixed parts compare as text, so "10" sorts before "9a".
		return Integer.signum(a.compareTo(b));
	}
}
