/*
 * Declares the settings for reading rows into beans of one class: row parsing characters, header
 * and start-row choices, per-property dates, numbers, converters and column mappings, and getters
 * that return the collected result. Each setter returns a BeanInstructions, so calls can be
 * chained.
 */
package org.csveed.bean;

import java.util.Locale;

import org.csveed.bean.conversion.Converter;
import org.csveed.common.Column;
import org.csveed.row.RowInstructions;

public interface BeanInstructions
{
	public BeanInstructions setUseHeader(boolean useHeader);

	public BeanInstructions setStartRow(int startRow);

	public BeanInstructions setEscape(char escape);

	public BeanInstructions setQuote(char quote);

	public BeanInstructions setSeparator(char separator);

	public BeanInstructions setComment(char comment);

	public BeanInstructions setEndOfLine(char[] endOfLine);

	public BeanInstructions skipEmptyLines(boolean skipEmptyLines);

	public BeanInstructions skipCommentLines(boolean skipCommentLines);

	/**
	 * Set here as a plain int, but read back through getStartIndexDynamicColumns as a Column.
	 */
	public BeanInstructions setStartIndexDynamicColumns(int startIndexDynamicColumns);

	/**
	 * Takes a mapper class rather than an instance, and getMappingStrategy returns it as the same
	 * bounded type.
	 */
	public BeanInstructions setMapper(Class<?extends AbstractMapper> clazz);

	public BeanInstructions setDate(
		final String property,
		final String datePattern);

	public BeanInstructions setLocalizedNumber(
		final String property,
		final Locale locale);

	public BeanInstructions setRequired(
		final String property,
		final boolean required);

	public BeanInstructions setConverter(
		final String property,
		final Converter converter);

	public BeanInstructions ignoreProperty(final String property);

	/**
	 * Maps a column to a property by index here, or by header name in the next method.
	 */
	public BeanInstructions mapColumnIndexToProperty(
		final int index,
		final String property);

	public BeanInstructions mapColumnNameToProperty(
		final String name,
		final String property);

	public BeanInstructions setHeaderNameToProperty(final String field);

	public BeanInstructions setHeaderValueToProperty(final String field);

	public Class getBeanClass();

	public BeanProperties getProperties();

	public RowInstructions getRowInstructions();

	public boolean useHeader();

	public Column getStartIndexDynamicColumns();

	public Class<?extends AbstractMapper> getMappingStrategy();

	public void logSettings();
}
