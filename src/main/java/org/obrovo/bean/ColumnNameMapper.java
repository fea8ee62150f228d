package org.obrovo.bean;

import org.obrovo.api.Header;
import org.obrovo.common.Column;

/**
 * Maps each property to the header column of the name set for it
 * (BeanInstructions.mapColumnNameToProperty), else of its own name; case is ignored.
 */
public class ColumnNameMapper
	extends AbstractMapper
{
	@Override
	protected Column getColumn(BeanProperties.Property property, Header header)
	{
		if (header == null)
		{
			throw new IllegalStateException("mapping columns by name needs a header");
		}
		int index = header.indexOf(property.getColumnName());
		return index < 0 ? null : new Column(index);
	}
}
