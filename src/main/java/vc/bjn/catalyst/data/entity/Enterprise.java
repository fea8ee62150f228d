package vc.bjn.catalyst.data.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The enterprise this listener service belongs to.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Enterprise
{
	private String name;
	/** Null until endpoint password encryption has been set up. */
	private String publicKey;

	public String getName()
	{
		return name;
	}

	public void setName(final String name)
	{
		this.name = name;
	}

	/**
	 * Check for null before using this as a key, since it stays unset until encryption is set up.
	 */
	public String getPublicKey()
	{
		return publicKey;
	}

	public void setPublicKey(final String publicKey)
	{
		this.publicKey = publicKey;
	}
}
