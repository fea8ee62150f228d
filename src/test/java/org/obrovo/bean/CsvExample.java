package org.obrovo.bean;

import java.io.StringReader;
import java.io.StringWriter;
import java.time.LocalDate;
import java.util.List;

import org.obrovo.bean.BeanInstructions;
import org.obrovo.bean.BeanInstructionsImpl;
import org.obrovo.bean.BeanReaderImpl;
import org.obrovo.bean.ColumnNameMapper;
import org.obrovo.row.RowWriter;
import org.obrovo.row.RowWriterImpl;

public class CsvExample
{
	public static class Person
	{
		private String name;
		private int age;
		private LocalDate born;

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getAge() { return age; }
		public void setAge(int age) { this.age = age; }
		public LocalDate getBorn() { return born; }
		public void setBorn(LocalDate born) { this.born = born; }
	}

	public static void main(String[] args)
	{
		String csv = "name;age;born\n"
			+ "# comment lines are skipped\n"
			+ "Alice;34;01.03.1990\n"
			+ "\"Bob; Jr.\";7;20.11.2017\n";
		BeanInstructions instructions = new BeanInstructionsImpl(Person.class)
			.setSeparator(';')
			.setMapper(ColumnNameMapper.class)
			.setDate("born", "dd.MM.yyyy")
			.setRequired("age", true);
		List<Person> people = new BeanReaderImpl<Person>(new StringReader(csv), instructions).readBeans();

		StringWriter out = new StringWriter();
		RowWriter writer = new RowWriterImpl(out);
		writer.writeHeader(new String[] {"name", "age", "born"});
		for (Person person : people)
		{
			writer.writeRow(new String[] {person.getName(), String.valueOf(person.getAge()), person.getBorn().toString()});
		}
		System.out.print(out); // name,age,born / Alice,34,1990-03-01 / Bob; Jr.,7,2017-11-20
	}
}
