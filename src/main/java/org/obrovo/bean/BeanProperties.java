package org.obrovo.bean;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.obrovo.bean.conversion.Converter;
import org.obrovo.bean.conversion.DefaultConverter;

/**
 * The properties of a bean class (each field that has a public setter, superclass fields first, in
 * the order they are declared) with the settings BeanInstructions makes for each.
 */
public class BeanProperties
	implements Iterable<BeanProperties.Property>
{
	private final Map<String, Property> properties = new LinkedHashMap<>();

	private Property headerNameProperty;

	private Property headerValueProperty;

	public BeanProperties(Class<?> beanClass)
	{
		List<Class<?>> classes = new ArrayList<>();
		for (Class<?> c = beanClass; c != null; c = c.getSuperclass())
		{
			classes.add(0, c);
		}
		for (Class<?> c : classes)
		{
			for (Field field : c.getDeclaredFields())
			{
				String name = field.getName();
				try
				{
					Method setter = beanClass.getMethod(
						"set" + Character.toUpperCase(name.charAt(0)) + name.substring(1), field.getType());
					properties.put(name, new Property(name, setter, properties.size()));
				}
				catch (NoSuchMethodException e)
				{
					// not a property
				}
			}
		}
	}

	/**
	 * @throws IllegalArgumentException if the bean has no such property
	 */
	public Property get(String name)
	{
		Property property = properties.get(name);
		if (property == null)
		{
			throw new IllegalArgumentException("no property " + name + " with a setter in " + properties.keySet());
		}
		return property;
	}

	@Override
	public Iterator<Property> iterator()
	{
		return properties.values().iterator();
	}

	/**
	 * The property that gets the header name of a dynamic column, or null.
	 */
	public Property getHeaderNameProperty()
	{
		return headerNameProperty;
	}

	/**
	 * The property that gets the value in a dynamic column, or null.
	 */
	public Property getHeaderValueProperty()
	{
		return headerValueProperty;
	}

	void setHeaderNameProperty(Property property)
	{
		headerNameProperty = property;
	}

	void setHeaderValueProperty(Property property)
	{
		headerValueProperty = property;
	}

	/**
	 * One property and its settings.
	 */
	public static class Property
	{
		private final String name;

		private final Method setter;

		private final int position;

		private Converter<?> converter;

		private boolean required;

		private boolean ignored;

		private Integer columnIndex;

		private String columnName;

		Property(String name, Method setter, int position)
		{
			this.name = name;
			this.setter = setter;
			this.position = position;
		}

		public String getName()
		{
			return name;
		}

		public Class<?> getType()
		{
			return setter.getParameterTypes()[0];
		}

		/**
		 * The column index mapped to this property, else its position among the bean's properties.
		 */
		public int getColumnIndex()
		{
			return columnIndex != null ? columnIndex : position;
		}

		/**
		 * The column name mapped to this property, else its name.
		 */
		public String getColumnName()
		{
			return columnName != null ? columnName : name;
		}

		public boolean isRequired()
		{
			return required;
		}

		public boolean isIgnored()
		{
			return ignored;
		}

		/**
		 * The converter set for this property, else a DefaultConverter for its type.
		 */
		public Converter<?> getConverter()
		{
			if (converter == null)
			{
				converter = new DefaultConverter<>(getType());
			}
			return converter;
		}

		public void setValue(Object bean, Object value)
			throws ReflectiveOperationException
		{
			setter.invoke(bean, value);
		}

		void setConverter(Converter<?> converter)
		{
			this.converter = converter;
		}

		void setRequired(boolean required)
		{
			this.required = required;
		}

		void setIgnored(boolean ignored)
		{
			this.ignored = ignored;
		}

		void setColumnIndex(int columnIndex)
		{
			this.columnIndex = columnIndex;
		}

		void setColumnName(String columnName)
		{
			this.columnName = columnName;
		}

		@Override
		public String toString()
		{
			return name + " (" + getType().getSimpleName() + "): column index " + getColumnIndex() + ", column name "
				+ getColumnName() + ", " + getConverter().infoOnType() + (required ? ", required" : "")
				+ (ignored ? ", ignored" : "");
		}
	}
}
