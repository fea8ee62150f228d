package org.obrovo.row;

import java.util.Arrays;

/**
 * How rows are read and written. Setters return this, so calls can be chained. Defaults: separator
 * ',', quote '"', escape '"' (inside quotes, the escape before a quote or an escape makes it plain;
 * with the default a doubled quote is one quote), comment '#' (a comment line starts with it),
 * end of line '\r' or '\n' ("\r\n" counts as one; a row is written ending in all of them, in order),
 * start row 1 (the number of the first line read; lines before it are skipped), a header line,
 * empty and comment lines skipped.
 */
public class RowInstructions
{
	private char separator = ',';

	private char quote = '"';

	private char escape = '"';

	private char comment = '#';

	private char[] endOfLine = {'\r', '\n'};

	private int startRow = 1;

	private boolean useHeader = true;

	private boolean skipEmptyLines = true;

	private boolean skipCommentLines = true;

	public RowInstructions setSeparator(char separator)
	{
		this.separator = separator;
		return this;
	}

	public RowInstructions setQuote(char quote)
	{
		this.quote = quote;
		return this;
	}

	public RowInstructions setEscape(char escape)
	{
		this.escape = escape;
		return this;
	}

	public RowInstructions setComment(char comment)
	{
		this.comment = comment;
		return this;
	}

	public RowInstructions setEndOfLine(char[] endOfLine)
	{
		this.endOfLine = endOfLine;
		return this;
	}

	public RowInstructions setStartRow(int startRow)
	{
		this.startRow = startRow;
		return this;
	}

	public RowInstructions setUseHeader(boolean useHeader)
	{
		this.useHeader = useHeader;
		return this;
	}

	public RowInstructions skipEmptyLines(boolean skipEmptyLines)
	{
		this.skipEmptyLines = skipEmptyLines;
		return this;
	}

	public RowInstructions skipCommentLines(boolean skipCommentLines)
	{
		this.skipCommentLines = skipCommentLines;
		return this;
	}

	public char getSeparator()
	{
		return separator;
	}

	public char getQuote()
	{
		return quote;
	}

	public char getEscape()
	{
		return escape;
	}

	public char getComment()
	{
		return comment;
	}

	public char[] getEndOfLine()
	{
		return endOfLine;
	}

	public int getStartRow()
	{
		return startRow;
	}

	public boolean useHeader()
	{
		return useHeader;
	}

	public boolean isSkipEmptyLines()
	{
		return skipEmptyLines;
	}

	public boolean isSkipCommentLines()
	{
		return skipCommentLines;
	}

	boolean isEndOfLine(int c)
	{
		for (char eol : endOfLine)
		{
			if (c == eol)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether c and next make "\r\n", one end of line.
	 */
	boolean isCrLf(int c, int next)
	{
		return c == '\r' && next == '\n' && isEndOfLine('\n');
	}

	@Override
	public String toString()
	{
		return "separator '" + separator + "', quote '" + quote + "', escape '" + escape + "', comment '" + comment
			+ "', end of line " + Arrays.toString(endOfLine).replace("\r", "\\r").replace("\n", "\\n")
			+ ", start row " + startRow + ", use header " + useHeader + ", skip empty lines " + skipEmptyLines
			+ ", skip comment lines " + skipCommentLines;
	}
}
