package org.csveed.bean;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class BeanReaderTest
{
	@Test
	void readmeExampleReadsBeansByNameAndWritesRows()
	{
		// System.out is global; the finally block restores it even when the example throws, so
		// later tests keep the console.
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
		// the library logs its settings on the same console before the example prints the rows
		String rows = "\"name\";\"age\";\"born\"\r\"Alice\";\"34\";\"1990-03-01\"\r\"Bob; Jr.\";\"7\";\"2017-11-20\"\r";
		// The message holds the whole capture so a mismatch shows what was printed.
		assertTrue(printed.toString().endsWith(rows), printed.toString());
	}
}
