package org.obrovo.row;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.obrovo.api.Row;
import org.obrovo.report.ReportException;

class RowReaderWriterTest
{
	private static List<String> values(Line row)
	{
		List<String> values = new ArrayList<>();
		row.forEach(values::add);
		return values;
	}

	@Test
	void readsQuotesEscapesCommentsFromStartRow()
	{
		String csv = "exported today\n"
			+ "id;text\n"
			+ "# a comment; \"never closed\n"
			+ "\n"
			+ "1;\"say \\\"hi\\\"; \\\\ ok\"\r\n"
			+ "2;\"two\nlines\"\n"
			+ "3;";
		RowReader reader = new RowReaderImpl(new StringReader(csv),
			new RowInstructions().setSeparator(';').setEscape('\\').setStartRow(2));

		List<Row> rows = reader.readRows();

		assertEquals(List.of("id", "text"), values(reader.getHeader()));
		assertEquals(3, rows.size());
		assertEquals("say \"hi\"; \\ ok", rows.get(0).get("text"));
		assertEquals(List.of("2", "two\nlines"), values(rows.get(1)));
		assertEquals(List.of("3", ""), values(rows.get(2)));
		assertEquals(8, reader.getCurrentLine());
		assertTrue(reader.isFinished());
	}

	@Test
	void textAfterClosingQuoteIsReportedWithLineAndColumn()
	{
		RowReader reader = new RowReaderImpl(new StringReader("id,text\n1,\"ok\"x\n"));

		ReportException e = assertThrows(ReportException.class, reader::readRow);
		assertEquals(2, e.getReport().getLineNumber());
		assertEquals(7, e.getReport().getColumn());
	}

	@Test
	void writesHeaderAndRowsThatReadBack()
	{
		StringWriter out = new StringWriter();
		RowWriter writer = new RowWriterImpl(out);
		writer.writeHeader(new String[] {"id", "text"});
		writer.writeRows(new String[][] {{"1", "a,b"}, {"#2", "say \"hi\"\nbye"}, {"3", null}});

		assertEquals("id,text\r\n1,\"a,b\"\r\n\"#2\",\"say \"\"hi\"\"\nbye\"\r\n3,\r\n", out.toString());
		List<Row> rows = new RowReaderImpl(new StringReader(out.toString())).readRows();
		assertEquals(3, rows.size());
		assertEquals(List.of("#2", "say \"hi\"\nbye"), values(rows.get(1)));
	}
}
