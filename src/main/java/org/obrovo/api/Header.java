package org.obrovo.api;

import org.obrovo.row.Line;

/**
 * The header line: the column names.
 */
public interface Header
	extends Line
{
	/**
	 * Returns the index of the column of this name (case ignored), or -1 if there is none.
	 */
	public int indexOf(String name);
}
