/*
 * Declares writing rows and a header, either from string arrays or from Row and Header objects;
 * the single-row and header array forms return a Row or Header.
 */
package org.csveed.row;

import java.util.Collection;

import org.csveed.api.Header;
import org.csveed.api.Row;

public interface RowWriter
{
	public void writeRows(String [] [] values);

	public void writeRows(Collection<Row> rows);

	public Row writeRow(String [] values);

	public void writeRow(Row row);

	public Header writeHeader(String [] values);

	public void writeHeader(Header row);

	public RowInstructions getRowInstructions();

}
