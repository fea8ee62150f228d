package org.obrovo.api;

import org.obrovo.row.Line;

/**
 * A line of values, with the header it was read or written under.
 */
public interface Row
	extends Line
{
	/**
	 * The header, or null when the instructions use none.
	 */
	public Header getHeader();

	/**
	 * Returns the value in the column the header names so.
	 *
	 * @throws IllegalArgumentException if the header has no such column
	 */
	public String get(String name);
}
