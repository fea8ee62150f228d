package org.obrovo.report;

/**
 * Points at a place in the CSV text: the line number and the column (both counting from 1) and the
 * text of that line.
 */
public class RowReport
{
	private final String text;

	private final int lineNumber;

	private final int column;

	public RowReport(String text, int lineNumber, int column)
	{
		this.text = text;
		this.lineNumber = lineNumber;
		this.column = column;
	}

	public String getText()
	{
		return text;
	}

	public int getLineNumber()
	{
		return lineNumber;
	}

	public int getColumn()
	{
		return column;
	}

	/**
	 * "line L, column C", then the line's text with a caret under the column.
	 */
	@Override
	public String toString()
	{
		return "line " + lineNumber + ", column " + column + "\n" + text + "\n" + " ".repeat(column - 1) + "^";
	}
}
