package org.obrovo.bean;

import org.obrovo.api.Header;
import org.obrovo.common.Column;

/**
 * Maps each property to the column index set for it (BeanInstructions.mapColumnIndexToProperty),
 * else to its position among the bean's properties.
 */
public class ColumnIndexMapper
	extends AbstractMapper
{
	@Override
	protected Column getColumn(BeanProperties.Property property, Header header)
	{
		return new Column(property.getColumnIndex());
	}
}
