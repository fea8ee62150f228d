package org.obrovo.api;

import org.obrovo.row.Line;

/**
 * A header made of the line it was read from or written as.
 */
public class HeaderImpl
	extends DelegatingLine
	implements Header
{
	public HeaderImpl(Line line)
	{
		super(line);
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
}
