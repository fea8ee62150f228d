/*
 * Declares reading rows one at a time or all at once, with header access and current-line and
 * finished status.
 */
package org.csveed.row;

import java.util.List;

import org.csveed.api.Header;
import org.csveed.api.Row;

public interface RowReader
{
	public List<Row> readRows();

	public Row readRow();

	public int getCurrentLine();

	public boolean isFinished();

	public Header readHeader();

	public Header getHeader();

	public RowInstructions getRowInstructions();
}
