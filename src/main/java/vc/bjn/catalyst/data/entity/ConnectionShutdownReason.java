package vc.bjn.catalyst.data.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Why the message broker forced the connection closed: the close code and text it sent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConnectionShutdownReason
{
	private int code;
	private String text;

	/**
	 * The no-argument constructor lets Jackson build the object from JSON.
	 */
	public ConnectionShutdownReason()
	{
	}

	public ConnectionShutdownReason(final int code, final String text)
	{
		this.code = code;
		this.text = text;
	}

	public int getCode()
	{
		return code;
	}

	public void setCode(final int code)
	{
		this.code = code;
	}

	public String getText()
	{
		return text;
	}

	public void setText(final String text)
	{
		this.text = text;
	}

	@Override
	public String toString()
	{
		// A default instance prints "0 null".
		return code + " " + text;
	}
}
