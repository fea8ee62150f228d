package org.obrovo.bean.conversion;

import java.lang.invoke.MethodType;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Converts a number written as the locale writes numbers (e.g. "1.234,5" for Germany) to an
 * int, long, double, float (or their wrappers) or BigDecimal; a fraction for a whole-number type is
 * an error.
 */
public class LocalizedNumberConverter<K>
	implements Converter<K>
{
	private final Locale locale;

	private final Class<K> type;

	public LocalizedNumberConverter(Locale locale, Class<K> type)
	{
		this.locale = locale;
		this.type = type;
	}

	@Override
	@SuppressWarnings("unchecked")
	public K fromString(String valueStr)
		throws Exception
	{
		DecimalFormat format = (DecimalFormat) NumberFormat.getInstance(locale);
		format.setParseBigDecimal(true);
		ParsePosition position = new ParsePosition(0);
		BigDecimal number = (BigDecimal) format.parse(valueStr, position);
		if (number == null || position.getIndex() < valueStr.length())
		{
			throw new ParseException("not a number as written in " + locale + ": " + valueStr, position.getIndex());
		}
		Class<?> boxed = MethodType.methodType(type).wrap().returnType();
		if (boxed == Integer.class)
		{
			return (K) Integer.valueOf(number.intValueExact());
		}
		if (boxed == Long.class)
		{
			return (K) Long.valueOf(number.longValueExact());
		}
		if (boxed == Double.class)
		{
			return (K) Double.valueOf(number.doubleValue());
		}
		if (boxed == Float.class)
		{
			return (K) Float.valueOf(number.floatValue());
		}
		return (K) number;
	}

	@Override
	public String toString(K value)
	{
		return NumberFormat.getInstance(locale).format(value);
	}

	@Override
	public String infoOnType()
	{
		return "number as written in " + locale;
	}

	@Override
	public Class<K> getType()
	{
		return type;
	}
}
