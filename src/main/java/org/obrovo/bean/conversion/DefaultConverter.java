package org.obrovo.bean.conversion;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;

/**
 * Converts a String, a primitive or its wrapper, an enum constant by name, or any type with a static
 * valueOf(String) or a constructor taking a String (such as BigDecimal).
 */
public class DefaultConverter<K>
	implements Converter<K>
{
	private final Class<K> type;

	public DefaultConverter(Class<K> type)
	{
		this.type = type;
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public K fromString(String valueStr)
		throws Exception
	{
		Class<?> boxed = MethodType.methodType(type).wrap().returnType();
		if (boxed == String.class)
		{
			return (K) valueStr;
		}
		if (boxed.isEnum())
		{
			return (K) Enum.valueOf((Class) boxed, valueStr);
		}
		try
		{
			try
			{
				return (K) boxed.getMethod("valueOf", String.class).invoke(null, valueStr);
			}
			catch (NoSuchMethodException e)
			{
				return (K) boxed.getConstructor(String.class).newInstance(valueStr);
			}
		}
		catch (InvocationTargetException e)
		{
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	@Override
	public String toString(K value)
	{
		return value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value);
	}

	@Override
	public String infoOnType()
	{
		return type.getSimpleName();
	}

	@Override
	public Class<K> getType()
	{
		return type;
	}
}
