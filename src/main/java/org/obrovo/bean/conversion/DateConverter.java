package org.obrovo.bean.conversion;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * Converts a java.util.Date (pattern as SimpleDateFormat takes it, not lenient) or a
 * java.time.LocalDate (pattern as DateTimeFormatter takes it).
 */
public class DateConverter<K>
	implements Converter<K>
{
	private final String pattern;

	private final Class<K> type;

	public DateConverter(String pattern, Class<K> type)
	{
		this.pattern = pattern;
		this.type = type;
	}

	@Override
	@SuppressWarnings("unchecked")
	public K fromString(String valueStr)
		throws Exception
	{
		if (type == LocalDate.class)
		{
			return (K) LocalDate.parse(valueStr, DateTimeFormatter.ofPattern(pattern));
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		return (K) format.parse(valueStr);
	}

	@Override
	public String toString(K value)
	{
		return value instanceof LocalDate
			? ((LocalDate) value).format(DateTimeFormatter.ofPattern(pattern))
			: new SimpleDateFormat(pattern).format(value);
	}

	@Override
	public String infoOnType()
	{
		return "date as " + pattern;
	}

	@Override
	public Class<K> getType()
	{
		return type;
	}
}
