package org.obrovo.api;

import java.util.Iterator;

import org.obrovo.common.Column;
import org.obrovo.report.RowReport;
import org.obrovo.row.Line;

/**
 * A line that answers for the line it was read from or written as.
 */
abstract class DelegatingLine
	implements Line
{
	protected final Line line;

	protected DelegatingLine(Line line)
	{
		this.line = line;
	}

	@Override
	public int size()
	{
		return line.size();
	}

	@Override
	public String get(int index)
	{
		return line.get(index);
	}

	@Override
	public Iterator<String> iterator()
	{
		return line.iterator();
	}

	@Override
	public RowReport reportOnEndOfLine()
	{
		return line.reportOnEndOfLine();
	}

	@Override
	public RowReport reportOnColumn(Column column)
	{
		return line.reportOnColumn(column);
	}

	@Override
	public String toString()
	{
		return line.toString();
	}
}
