package org.obrovo.api;

import java.util.Iterator;

import org.obrovo.common.Column;
import org.obrovo.report.RowReport;
import org.obrovo.row.Line;

/**
 * A header made of the line it was read from or written as.
 */
public class HeaderImpl
	implements Header
{
	private final Line line;

	public HeaderImpl(Line line)
	{
		this.line = line;
	}

	@Override
	public int indexOf(String name)
	{
		for (int i = 0; i < line.size(); i++)
		{
			if (line.get(i).equalsIgnoreCase(name))
			{
				return i;
			}
		}
		return -1;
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
