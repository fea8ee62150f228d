package org.obrovo.row;

import java.util.List;

import org.obrovo.api.Header;
import org.obrovo.api.Row;

/**
 * Row-level counterpart of BeanReader, returning Row instead of beans.
 */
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
