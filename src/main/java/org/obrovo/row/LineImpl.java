package org.obrovo.row;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.obrovo.common.Column;
import org.obrovo.report.RowReport;

/**
 * A line as read or written: its values, and where each starts in the text, for reports. A line
 * spans more than one line of text when a quoted value holds an end of line.
 */
public class LineImpl
	implements Line
{
	private final List<String> values = new ArrayList<>();

	/** line number and column of the start of each value */
	private final List<int[]> starts = new ArrayList<>();

	/** the text of each line of text this line spans */
	private final List<StringBuilder> texts = new ArrayList<>();

	private final int firstLine;

	/** column of the next character */
	private int column = 1;

	LineImpl(int firstLine)
	{
		this.firstLine = firstLine;
		texts.add(new StringBuilder());
	}

	void append(char c)
	{
		texts.get(texts.size() - 1).append(c);
		column++;
	}

	void newLine()
	{
		texts.add(new StringBuilder());
		column = 1;
	}

	void startValue()
	{
		starts.add(new int[] {lastLine(), column});
	}

	void endValue(String value)
	{
		values.add(value);
	}

	int lastLine()
	{
		return firstLine + texts.size() - 1;
	}

	RowReport reportOnLastChar()
	{
		return report(lastLine(), column - 1);
	}

	@Override
	public int size()
	{
		return values.size();
	}

	@Override
	public String get(int index)
	{
		return values.get(index);
	}

	@Override
	public Iterator<String> iterator()
	{
		return Collections.unmodifiableList(values).iterator();
	}

	@Override
	public RowReport reportOnEndOfLine()
	{
		return report(lastLine(), column);
	}

	@Override
	public RowReport reportOnColumn(Column column)
	{
		int[] start = starts.get(column.getIndex());
		return report(start[0], start[1]);
	}

	private RowReport report(int line, int column)
	{
		return new RowReport(texts.get(line - firstLine).toString(), line, column);
	}

	@Override
	public String toString()
	{
		return values.toString();
	}
}
