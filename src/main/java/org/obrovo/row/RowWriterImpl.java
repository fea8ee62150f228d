package org.obrovo.row;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;

import org.obrovo.api.Header;
import org.obrovo.api.HeaderImpl;
import org.obrovo.api.Row;
import org.obrovo.api.RowImpl;

/**
 * Writes rows and a header to a Writer, flushing after each. A value is quoted when it holds the
 * separator, the quote or an end of line, or is a first value starting with the comment character;
 * inside quotes the escape goes before each quote and escape. A null value is written empty.
 */
public class RowWriterImpl
	implements RowWriter
{
	private final Writer writer;

	private final RowInstructions instructions;

	private Header header;

	/** number of the last line of text written */
	private int lineNumber;

	public RowWriterImpl(Writer writer)
	{
		this(writer, new RowInstructions());
	}

	public RowWriterImpl(Writer writer, RowInstructions instructions)
	{
		this.writer = writer;
		this.instructions = instructions;
	}

	@Override
	public void writeRows(String[][] values)
	{
		for (String[] row : values)
		{
			writeRow(row);
		}
	}

	@Override
	public void writeRows(Collection<Row> rows)
	{
		for (Row row : rows)
		{
			writeRow(row);
		}
	}

	@Override
	public Row writeRow(String[] values)
	{
		return new RowImpl(write(Arrays.asList(values)), header);
	}

	@Override
	public void writeRow(Row row)
	{
		write(row);
	}

	@Override
	public Header writeHeader(String[] values)
	{
		header = new HeaderImpl(write(Arrays.asList(values)));
		return header;
	}

	@Override
	public void writeHeader(Header header)
	{
		write(header);
		this.header = header;
	}

	@Override
	public RowInstructions getRowInstructions()
	{
		return instructions;
	}

	private Line write(Iterable<String> values)
	{
		LineImpl line = new LineImpl(lineNumber + 1);
		try
		{
			for (String value : values)
			{
				boolean first = line.size() == 0;
				if (!first)
				{
					put(line, instructions.getSeparator());
				}
				String text = value == null ? "" : value;
				line.startValue();
				writeValue(line, text, needsQuotes(text, first));
				line.endValue(text);
			}
			writer.write(instructions.getEndOfLine());
			writer.flush();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		lineNumber = line.lastLine();
		return line;
	}

	private boolean needsQuotes(String text, boolean first)
	{
		if (first && !text.isEmpty() && text.charAt(0) == instructions.getComment())
		{
			return true;
		}
		for (char c : text.toCharArray())
		{
			if (c == instructions.getSeparator() || c == instructions.getQuote() || instructions.isEndOfLine(c))
			{
				return true;
			}
		}
		return false;
	}

	private void writeValue(LineImpl line, String text, boolean quoted)
		throws IOException
	{
		char quote = instructions.getQuote();
		char escape = instructions.getEscape();
		if (quoted)
		{
			put(line, quote);
		}
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (quoted && (c == quote || c == escape))
			{
				put(line, escape);
			}
			if (!instructions.isEndOfLine(c))
			{
				put(line, c);
				continue;
			}
			writer.write(c);
			if (!instructions.isCrLf(c, i + 1 < text.length() ? text.charAt(i + 1) : -1))
			{
				line.newLine();
			}
		}
		if (quoted)
		{
			put(line, quote);
		}
	}

	private void put(LineImpl line, char c)
		throws IOException
	{
		writer.write(c);
		line.append(c);
	}
}
