/*
 * Declares a line of string cells that can be iterated, with reports on its end or on a given
 * column.
 */
package org.csveed.row;

import org.csveed.common.Column;
import org.csveed.report.RowReport;

public interface Line
	extends Iterable<String>
{
	public int size();

	public String get(int index);

	public RowReport reportOnEndOfLine();

	public RowReport reportOnColumn(Column column);
}
