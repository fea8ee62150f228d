package org.obrovo.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.obrovo.bean.conversion.Converter;
import org.obrovo.report.ReportException;

class BeanReaderTest
{
	public static class Item
	{
		private BigDecimal price;
		private boolean paid;
		private String note;
		private String code;

		public void setPrice(BigDecimal price) { this.price = price; }
		public void setPaid(boolean paid) { this.paid = paid; }
		public void setNote(String note) { this.note = note; }
		public void setCode(String code) { this.code = code; }
	}

	public static class Hours
	{
		private String name;
		private String day;
		private int hours;

		public void setName(String name) { this.name = name; }
		public void setDay(String day) { this.day = day; }
		public void setHours(int hours) { this.hours = hours; }
	}

	@Test
	void readmeExampleReadsBeansByNameAndWritesRows()
	{
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{
			CsvExample.main(new String[0]);
		}
		finally
		{
			System.setOut(stdout);
		}
		assertEquals("name,age,born\r\nAlice,34,1990-03-01\r\nBob; Jr.,7,2017-11-20\r\n", printed.toString());
	}

	@Test
	void mapsByIndexWithLocalizedNumberCustomConverterAndIgnoredProperty()
	{
		Converter<Boolean> yesNo = new Converter<>()
		{
			public Boolean fromString(String valueStr) { return valueStr.equals("yes"); }
			public String toString(Boolean value) { return value ? "yes" : "no"; }
			public String infoOnType() { return "yes or no"; }
			public Class<Boolean> getType() { return Boolean.class; }
		};
		BeanInstructions instructions = new BeanInstructionsImpl(Item.class)
			.setUseHeader(false)
			.setSeparator(';')
			.setLocalizedNumber("price", Locale.GERMANY)
			.setConverter("paid", yesNo)
			.ignoreProperty("note")
			.mapColumnIndexToProperty(3, "code");
		Item item = new BeanReaderImpl<Item>(new StringReader("1.234,5;yes;a note;A-1\n"), instructions).readBean();

		assertEquals(new BigDecimal("1234.5"), item.price);
		assertEquals(true, item.paid);
		assertNull(item.note);
		assertEquals("A-1", item.code);
	}

	@Test
	void dynamicColumnsGiveOneBeanEachWithHeaderNameAndValue()
	{
		BeanInstructions instructions = new BeanInstructionsImpl(Hours.class)
			.setMapper(ColumnNameMapper.class)
			.setStartIndexDynamicColumns(1)
			.setHeaderNameToProperty("day")
			.setHeaderValueToProperty("hours");
		List<Hours> beans = new BeanReaderImpl<Hours>(new StringReader("Name,mon,tue\nann,3,5\n"), instructions).readBeans();

		assertEquals(2, beans.size());
		assertEquals("ann", beans.get(1).name);
		assertEquals("tue", beans.get(1).day);
		assertEquals(5, beans.get(1).hours);
	}

	@Test
	void missingRequiredValueIsReportedWithLineAndColumn()
	{
		BeanInstructions instructions = new BeanInstructionsImpl(Hours.class).setRequired("day", true);
		BeanReaderImpl<Hours> reader = new BeanReaderImpl<>(new StringReader("name,day,hours\nann,mon,3\nbob,,4\n"), instructions);

		ReportException e = assertThrows(ReportException.class, reader::readBeans);
		assertEquals(3, e.getReport().getLineNumber());
		assertEquals(5, e.getReport().getColumn());
		assertEquals("no value for required property day at line 3, column 5\nbob,,4\n    ^", e.getMessage());
	}
}
