/*
 * Reads semicolon-separated text into Person beans by header name and prints the beans again as
 * quoted rows. The bean reader parses the born column with the dd.MM.yyyy pattern and requires
 * age; the row writer then gets each date re-formatted as yyyy-MM-dd.
 */
package org.csveed.bean;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.csveed.bean.BeanInstructions;
import org.csveed.bean.BeanInstructionsImpl;
import org.csveed.bean.BeanReaderImpl;
import org.csveed.bean.ColumnNameMapper;
import org.csveed.row.RowWriter;
import org.csveed.row.RowWriterImpl;

public class CsvExample
{
	public static class Person
	{
		private String name;
		private int age;
		private Date born;

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getAge() { return age; }
		public void setAge(int age) { this.age = age; }
		public Date getBorn() { return born; }
		public void setBorn(Date born) { this.born = born; }
	}

	public static void main(String[] args)
	{
		// The input holds a header, a # line and a quoted name containing the separator; the
		// expected output has two data rows, with the quoted name kept whole.
		String csv = "name;age;born\n"
			+ "# comment lines are skipped\n"
			+ "Alice;34;01.03.1990\n"
			+ "\"Bob; Jr.\";7;20.11.2017\n";
		BeanInstructions instructions = new BeanInstructionsImpl(Person.class)
			.setSeparator(';')
			.setMapper(ColumnNameMapper.class)
			.mapColumnNameToProperty("name", "name")
			.mapColumnNameToProperty("age", "age")
			.mapColumnNameToProperty("born", "born")
			.setDate("born", "dd.MM.yyyy")
			.setRequired("age", true);
		List<Person> people = new BeanReaderImpl<Person>(new StringReader(csv), instructions).readBeans();

		SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd");
		StringWriter out = new StringWriter();
		RowWriter writer = new RowWriterImpl(out);
		writer.writeHeader(new String[] {"name", "age", "born"});
		for (Person person : people)
		{
			// Dates are re-formatted on the way out: 01.03.1990, read as 1 March 1990, is written
			// as 1990-03-01.
			writer.writeRow(new String[] {person.getName(), String.valueOf(person.getAge()), isoDate.format(person.getBorn())});
		}
		System.out.print(out); // "name";"age";"born" / "Alice";"34";"1990-03-01" / "Bob; Jr.";"7";"2017-11-20"
	}
}
