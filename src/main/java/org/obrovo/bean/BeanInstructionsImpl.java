package org.obrovo.bean;

import java.util.Locale;
import java.util.logging.Logger;

import org.obrovo.bean.conversion.Converter;
import org.obrovo.bean.conversion.DateConverter;
import org.obrovo.bean.conversion.LocalizedNumberConverter;
import org.obrovo.common.Column;
import org.obrovo.row.RowInstructions;

/**
 * Instructions for reading beans of one class: the row settings (see RowInstructions for the
 * defaults) and per-property settings. Columns are mapped by index (ColumnIndexMapper) unless
 * setMapper says otherwise; mapColumnIndexToProperty and mapColumnNameToProperty also choose the
 * matching mapper. With a start index for dynamic columns, each column from there on gives one bean,
 * whose header name and value properties get that column's header name and value.
 */
public class BeanInstructionsImpl
	implements BeanInstructions
{
	private static final Logger LOG = Logger.getLogger(BeanInstructionsImpl.class.getName());

	private final Class<?> beanClass;

	private final BeanProperties properties;

	private final RowInstructions rowInstructions = new RowInstructions();

	private Column startIndexDynamicColumns;

	private Class<? extends AbstractMapper> mapper = ColumnIndexMapper.class;

	public BeanInstructionsImpl(Class<?> beanClass)
	{
		this.beanClass = beanClass;
		this.properties = new BeanProperties(beanClass);
	}

	@Override
	public BeanInstructions setUseHeader(boolean useHeader)
	{
		rowInstructions.setUseHeader(useHeader);
		return this;
	}

	@Override
	public BeanInstructions setStartRow(int startRow)
	{
		rowInstructions.setStartRow(startRow);
		return this;
	}

	@Override
	public BeanInstructions setEscape(char escape)
	{
		rowInstructions.setEscape(escape);
		return this;
	}

	@Override
	public BeanInstructions setQuote(char quote)
	{
		rowInstructions.setQuote(quote);
		return this;
	}

	@Override
	public BeanInstructions setSeparator(char separator)
	{
		rowInstructions.setSeparator(separator);
		return this;
	}

	@Override
	public BeanInstructions setComment(char comment)
	{
		rowInstructions.setComment(comment);
		return this;
	}

	@Override
	public BeanInstructions setEndOfLine(char[] endOfLine)
	{
		rowInstructions.setEndOfLine(endOfLine);
		return this;
	}

	@Override
	public BeanInstructions skipEmptyLines(boolean skipEmptyLines)
	{
		rowInstructions.skipEmptyLines(skipEmptyLines);
		return this;
	}

	@Override
	public BeanInstructions skipCommentLines(boolean skipCommentLines)
	{
		rowInstructions.skipCommentLines(skipCommentLines);
		return this;
	}

	@Override
	public BeanInstructions setStartIndexDynamicColumns(int startIndexDynamicColumns)
	{
		this.startIndexDynamicColumns = new Column(startIndexDynamicColumns);
		return this;
	}

	@Override
	public BeanInstructions setMapper(Class<? extends AbstractMapper> clazz)
	{
		this.mapper = clazz;
		return this;
	}

	/**
	 * For a java.util.Date or java.time.LocalDate property.
	 */
	@Override
	public BeanInstructions setDate(final String property, final String datePattern)
	{
		BeanProperties.Property p = properties.get(property);
		p.setConverter(new DateConverter<>(datePattern, p.getType()));
		return this;
	}

	@Override
	public BeanInstructions setLocalizedNumber(final String property, final Locale locale)
	{
		BeanProperties.Property p = properties.get(property);
		p.setConverter(new LocalizedNumberConverter<>(locale, p.getType()));
		return this;
	}

	@Override
	public BeanInstructions setRequired(final String property, final boolean required)
	{
		properties.get(property).setRequired(required);
		return this;
	}

	@Override
	public BeanInstructions setConverter(final String property, final Converter converter)
	{
		properties.get(property).setConverter(converter);
		return this;
	}

	@Override
	public BeanInstructions ignoreProperty(final String property)
	{
		properties.get(property).setIgnored(true);
		return this;
	}

	@Override
	public BeanInstructions mapColumnIndexToProperty(final int index, final String property)
	{
		properties.get(property).setColumnIndex(index);
		mapper = ColumnIndexMapper.class;
		return this;
	}

	@Override
	public BeanInstructions mapColumnNameToProperty(final String name, final String property)
	{
		properties.get(property).setColumnName(name);
		mapper = ColumnNameMapper.class;
		return this;
	}

	@Override
	public BeanInstructions setHeaderNameToProperty(final String field)
	{
		properties.setHeaderNameProperty(properties.get(field));
		return this;
	}

	@Override
	public BeanInstructions setHeaderValueToProperty(final String field)
	{
		properties.setHeaderValueProperty(properties.get(field));
		return this;
	}

	@Override
	public Class getBeanClass()
	{
		return beanClass;
	}

	@Override
	public BeanProperties getProperties()
	{
		return properties;
	}

	@Override
	public RowInstructions getRowInstructions()
	{
		return rowInstructions;
	}

	@Override
	public boolean useHeader()
	{
		return rowInstructions.useHeader();
	}

	@Override
	public Column getStartIndexDynamicColumns()
	{
		return startIndexDynamicColumns;
	}

	@Override
	public Class<? extends AbstractMapper> getMappingStrategy()
	{
		return mapper;
	}

	@Override
	public void logSettings()
	{
		StringBuilder settings = new StringBuilder("Reading ").append(beanClass.getName())
			.append(" with ").append(mapper.getSimpleName()).append(", ").append(rowInstructions);
		if (startIndexDynamicColumns != null)
		{
			settings.append(", dynamic columns from ").append(startIndexDynamicColumns)
				.append(": header name to ").append(properties.getHeaderNameProperty())
				.append(", value to ").append(properties.getHeaderValueProperty());
		}
		for (BeanProperties.Property property : properties)
		{
			settings.append("\n  ").append(property);
		}
		LOG.info(settings.toString());
	}
}
