package org.obrovo.report;

/**
 * Thrown when the CSV text cannot be read as the instructions say; the report points at the place.
 */
public class ReportException
	extends RuntimeException
{
	private final RowReport report;

	public ReportException(String message, RowReport report)
	{
		this(message, report, null);
	}

	public ReportException(String message, RowReport report, Throwable cause)
	{
		super(message + " at " + report, cause);
		this.report = report;
	}

	public RowReport getReport()
	{
		return report;
	}
}
