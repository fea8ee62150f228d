package org.obrovo.api;

import java.util.Iterator;

import org.obrovo.common.Column;
import org.obrovo.report.RowReport;
import org.obrovo.row.Line;

/**
 * A row made of the line it was read from or written as, and the header before it.
 */
public class RowImpl
	implements Row
{
	private final Line line;

	private final Header header;

	public RowImpl(Line line, Header header)
	{
		this.line = line;
		this.header = header;
	}

	@Override
	public Header getHeader()
	{
		return header;
	}

	@Override
	public String get(String name)
	{
		int index = header == null ? -1 : header.indexOf(name);
		if (index < 0)
		{
			throw new IllegalArgumentException("no column named " + name);
		}
		return line.get(index);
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
