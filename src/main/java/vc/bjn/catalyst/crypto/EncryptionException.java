package vc.bjn.catalyst.crypto;

/**
 * Something could not be encrypted or decrypted (bad key, bad data).
 */
public class EncryptionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public EncryptionException(final String message)
	{
		super(message);
	}

	/**
	 * Keeps the underlying cause, so the first failure stays in the stack trace.
	 */
	public EncryptionException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
