/*
 * Declares reading beans of type T one at a time or all together, and exposes the underlying
 * RowReader and BeanInstructions.
 */
package org.csveed.bean;

import java.util.List;

import org.csveed.api.Header;
import org.csveed.row.RowReader;

public interface BeanReader<T>
{
	public List<T> readBeans();

	public T readBean();

	public Header readHeader();

	public int getCurrentLine();

	public boolean isFinished();

	public RowReader getRowReader();

	public BeanInstructions getBeanInstructions();
}
