package org.obrovo.bean;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.obrovo.api.Header;
import org.obrovo.api.Row;
import org.obrovo.common.Column;
import org.obrovo.row.RowReader;
import org.obrovo.row.RowReaderImpl;

/**
 * Reads beans from a Reader as the instructions say: one bean per row, or, with dynamic columns,
 * one per dynamic column of each row. The bean class needs a public constructor without arguments.
 */
public class BeanReaderImpl<T>
	implements BeanReader<T>
{
	private final RowReader rowReader;

	private final BeanInstructions instructions;

	private AbstractMapper mapper;

	/** the row whose dynamic columns are being read */
	private Row row;

	private int dynamicIndex;

	public BeanReaderImpl(Reader reader, Class<T> beanClass)
	{
		this(reader, new BeanInstructionsImpl(beanClass));
	}

	public BeanReaderImpl(Reader reader, BeanInstructions instructions)
	{
		this.rowReader = new RowReaderImpl(reader, instructions.getRowInstructions());
		this.instructions = instructions;
	}

	@Override
	public List<T> readBeans()
	{
		List<T> beans = new ArrayList<>();
		for (T bean = readBean(); bean != null; bean = readBean())
		{
			beans.add(bean);
		}
		return beans;
	}

	/**
	 * Returns the next bean, or null at the end of the text.
	 */
	@Override
	public T readBean()
	{
		Column start = instructions.getStartIndexDynamicColumns();
		if (start == null)
		{
			Row next = rowReader.readRow();
			return next == null ? null : toBean(next, null);
		}
		while (row == null || dynamicIndex >= row.size())
		{
			row = rowReader.readRow();
			if (row == null)
			{
				return null;
			}
			dynamicIndex = start.getIndex();
		}
		return toBean(row, new Column(dynamicIndex++));
	}

	@SuppressWarnings("unchecked")
	private T toBean(Row from, Column dynamicColumn)
	{
		try
		{
			if (mapper == null)
			{
				mapper = instructions.getMappingStrategy().getConstructor().newInstance();
			}
			T bean = (T) instructions.getBeanClass().getConstructor().newInstance();
			mapper.convert(bean, from, dynamicColumn, instructions.getProperties());
			return bean;
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("cannot make a " + instructions.getBeanClass().getName(), e);
		}
	}

	@Override
	public Header readHeader()
	{
		return rowReader.readHeader();
	}

	@Override
	public int getCurrentLine()
	{
		return rowReader.getCurrentLine();
	}

	@Override
	public boolean isFinished()
	{
		return rowReader.isFinished() && (row == null || dynamicIndex >= row.size());
	}

	@Override
	public RowReader getRowReader()
	{
		return rowReader;
	}

	@Override
	public BeanInstructions getBeanInstructions()
	{
		return instructions;
	}
}
