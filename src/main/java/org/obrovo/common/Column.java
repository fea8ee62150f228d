package org.obrovo.common;

/**
 * A column of a row, by its index counting from 0 (as Line.get takes it).
 */
public class Column
{
	private final int index;

	public Column(int index)
	{
		this.index = index;
	}

	public int getIndex()
	{
		return index;
	}

	@Override
	public String toString()
	{
		return "column index " + index;
	}
}
