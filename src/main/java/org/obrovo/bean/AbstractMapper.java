package org.obrovo.bean;

import org.obrovo.api.Header;
import org.obrovo.api.Row;
import org.obrovo.bean.conversion.Converter;
import org.obrovo.common.Column;
import org.obrovo.report.ReportException;
import org.obrovo.row.Line;

/**
 * Sets a bean's properties from a row: a subclass says which column each property reads, this class
 * converts and sets the values. A subclass needs a public constructor without arguments, as the
 * reader makes it from the class given to BeanInstructions.setMapper.
 */
public abstract class AbstractMapper
{
	/**
	 * Returns the column the property's value is in, or null if there is none.
	 */
	protected abstract Column getColumn(BeanProperties.Property property, Header header);

	/**
	 * Sets each property that is neither ignored nor one of the header name/value properties; with
	 * a dynamic column, sets those two from its header name and its value in the row.
	 *
	 * @throws ReportException if a required value is empty or missing, or a value cannot be converted
	 */
	public void convert(Object bean, Row row, Column dynamicColumn, BeanProperties properties)
	{
		BeanProperties.Property headerName = properties.getHeaderNameProperty();
		BeanProperties.Property headerValue = properties.getHeaderValueProperty();
		for (BeanProperties.Property property : properties)
		{
			if (!property.isIgnored() && property != headerName && property != headerValue)
			{
				set(bean, property, row, getColumn(property, row.getHeader()));
			}
		}
		if (dynamicColumn != null && headerName != null)
		{
			set(bean, headerName, row.getHeader(), dynamicColumn);
		}
		if (dynamicColumn != null && headerValue != null)
		{
			set(bean, headerValue, row, dynamicColumn);
		}
	}

	@SuppressWarnings("unchecked")
	private void set(Object bean, BeanProperties.Property property, Line line, Column column)
	{
		String value = column == null || column.getIndex() >= line.size() ? null : line.get(column.getIndex());
		if (value == null || value.isEmpty())
		{
			if (property.isRequired())
			{
				throw new ReportException("no value for required property " + property.getName(),
					value == null ? line.reportOnEndOfLine() : line.reportOnColumn(column));
			}
			return;
		}
		Converter<Object> converter = (Converter<Object>) property.getConverter();
		try
		{
			property.setValue(bean, converter.fromString(value));
		}
		catch (Exception e)
		{
			throw new ReportException("cannot set property " + property.getName() + " to \"" + value + "\" ("
				+ converter.infoOnType() + "): " + e, line.reportOnColumn(column), e);
		}
	}
}
