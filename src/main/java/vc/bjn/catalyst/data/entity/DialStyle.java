/*
 * Value object for a dial style, filled through setters or by Jackson from JSON, which skips
 * unknown properties. equals and hashCode both use all four fields, so styles compare by content
 * and can serve as set or map keys. A style changed after it is put into a hash-based collection
 * will not be found there again.
 */
package vc.bjn.catalyst.data.entity;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * How a meeting's dial string is written. The formats hold the placeholders {@code {host}},
 * {@code {meetingid}} and {@code {passcode}}. Two styles with the same values are equal.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DialStyle
{
	private String id;
	private String name;
	private String formatWithPasscode;
	private String formatWithoutPasscode;

	public String getId()
	{
		return id;
	}

	public void setId(final String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(final String name)
	{
		this.name = name;
	}

	public String getFormatWithPasscode()
	{
		return formatWithPasscode;
	}

	public void setFormatWithPasscode(final String formatWithPasscode)
	{
		this.formatWithPasscode = formatWithPasscode;
	}

	public String getFormatWithoutPasscode()
	{
		return formatWithoutPasscode;
	}

	public void setFormatWithoutPasscode(final String formatWithoutPasscode)
	{
		this.formatWithoutPasscode = formatWithoutPasscode;
	}

	@Override
	public boolean equals(final Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof DialStyle))
		{
			return false;
		}
		final DialStyle other = (DialStyle) o;
		// Objects.equals counts two nulls as equal, so two styles with no fields set are equal to
		// each other.
		return Objects.equals(id, other.id) && Objects.equals(name, other.name)
				&& Objects.equals(formatWithPasscode, other.formatWithPasscode)
				&& Objects.equals(formatWithoutPasscode, other.formatWithoutPasscode);
	}

	@Override
	public int hashCode()
	{
		// Built from the same four fields as equals, so equal styles get equal hash codes.
		return Objects.hash(id, name, formatWithPasscode, formatWithoutPasscode);
	}

	@Override
	public String toString()
	{
		// The name is left out, and any null field prints as "null".
		return id + " (" + formatWithPasscode + " / " + formatWithoutPasscode + ")";
	}
}
