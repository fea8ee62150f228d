package org.obrovo.api;

import org.obrovo.row.Line;

/**
 * A row made of the line it was read from or written as, and the header before it.
 */
public class RowImpl
	extends DelegatingLine
	implements Row
{
	private final Header header;

	public RowImpl(Line line, Header header)
	{
		super(line);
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
}
