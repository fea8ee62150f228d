// A stand-in for the string obfuscation helper, not the real thing. It decodes nothing:
// undo returns its argument unchanged.
package vc.bjn.catalyst.crypto;

/**
 * Stand-in: {@link #undo(String)} gives back what it is given.
 */
public final class Enigmafy
{
	private Enigmafy()
	{
	}

	public static String undo(final String value)
	{
		return value;
	}
}
