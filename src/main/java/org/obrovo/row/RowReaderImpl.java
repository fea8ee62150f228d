package org.obrovo.row;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.obrovo.api.Header;
import org.obrovo.api.HeaderImpl;
import org.obrovo.api.Row;
import org.obrovo.api.RowImpl;
import org.obrovo.report.ReportException;

/**
 * Reads rows, after the header when the instructions use one, from a Reader. A value that breaks
 * the quoting rules throws a ReportException pointing at the place.
 */
public class RowReaderImpl
	implements RowReader
{
	private static final int NONE = -2;

	private final Reader reader;

	private final RowInstructions instructions;

	private Header header;

	/** number of the last line of text read */
	private int lineNumber;

	private int peeked = NONE;

	private boolean finished;

	public RowReaderImpl(Reader reader)
	{
		this(reader, new RowInstructions());
	}

	public RowReaderImpl(Reader reader, RowInstructions instructions)
	{
		this.reader = reader instanceof BufferedReader ? reader : new BufferedReader(reader);
		this.instructions = instructions;
	}

	@Override
	public List<Row> readRows()
	{
		List<Row> rows = new ArrayList<>();
		for (Row row = readRow(); row != null; row = readRow())
		{
			rows.add(row);
		}
		return rows;
	}

	/**
	 * Returns the next row, or null at the end of the text.
	 */
	@Override
	public Row readRow()
	{
		readHeader();
		Line line = readLine();
		return line == null ? null : new RowImpl(line, header);
	}

	/**
	 * Number of the last line of text read (0 before the first).
	 */
	@Override
	public int getCurrentLine()
	{
		return lineNumber;
	}

	/**
	 * True once a read met the end of the text.
	 */
	@Override
	public boolean isFinished()
	{
		return finished;
	}

	/**
	 * Reads the header if the instructions use one and it is not read yet; returns it, or null.
	 */
	@Override
	public Header readHeader()
	{
		if (header == null && instructions.useHeader())
		{
			Line line = readLine();
			header = line == null ? null : new HeaderImpl(line);
		}
		return header;
	}

	@Override
	public Header getHeader()
	{
		return header;
	}

	@Override
	public RowInstructions getRowInstructions()
	{
		return instructions;
	}

	private Line readLine()
	{
		while (true)
		{
			int c = peek();
			if (c == -1)
			{
				finished = true;
				return null;
			}
			if (lineNumber + 1 < instructions.getStartRow()
				|| c == instructions.getComment() && instructions.isSkipCommentLines()
				|| instructions.isEndOfLine(c) && instructions.isSkipEmptyLines())
			{
				skipLine();
			}
			else
			{
				return parse();
			}
		}
	}

	private void skipLine()
	{
		int c;
		do
		{
			c = read();
		}
		while (c != -1 && !instructions.isEndOfLine(c));
		endLine(c);
	}

	private void endLine(int c)
	{
		lineNumber++;
		if (instructions.isCrLf(c, peek()))
		{
			read();
		}
	}

	private Line parse()
	{
		char separator = instructions.getSeparator();
		char quote = instructions.getQuote();
		char escape = instructions.getEscape();
		LineImpl line = new LineImpl(lineNumber + 1);
		StringBuilder value = new StringBuilder();
		boolean inQuotes = false;
		boolean quoted = false;
		line.startValue();
		while (true)
		{
			int c = read();
			if (c == -1 || instructions.isEndOfLine(c))
			{
				if (!inQuotes)
				{
					endLine(c);
					line.endValue(value.toString());
					return line;
				}
				if (c == -1)
				{
					throw new ReportException("closing quote missing", line.reportOnEndOfLine());
				}
				value.append((char) c);
				if (instructions.isCrLf(c, peek()))
				{
					value.append((char) read());
				}
				lineNumber++;
				line.newLine();
				continue;
			}
			line.append((char) c);
			if (inQuotes)
			{
				if (c == escape && (peek() == quote || peek() == escape))
				{
					c = read();
					line.append((char) c);
					value.append((char) c);
				}
				else if (c == quote)
				{
					inQuotes = false;
				}
				else
				{
					value.append((char) c);
				}
			}
			else if (c == separator)
			{
				line.endValue(value.toString());
				value.setLength(0);
				quoted = false;
				line.startValue();
			}
			else if (quoted)
			{
				throw new ReportException("separator or end of line expected after closing quote", line.reportOnLastChar());
			}
			else if (c == quote && value.length() == 0)
			{
				inQuotes = true;
				quoted = true;
			}
			else
			{
				value.append((char) c);
			}
		}
	}

	private int peek()
	{
		if (peeked == NONE)
		{
			try
			{
				peeked = reader.read();
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
		}
		return peeked;
	}

	private int read()
	{
		int c = peek();
		peeked = NONE;
		return c;
	}
}
