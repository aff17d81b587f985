package com.belbeno.nexpose.report.repo;

/** Used to indicate an error with the report template repository.
 *
 */
public class ReportTemplateRepositoryException extends Exception
{
	public ReportTemplateRepositoryException(String message)
	{
		super(message);
	}

	/**
	 * Wraps a lower-level cause, such as SQLException, SAXException or IOException.
	 */
	public ReportTemplateRepositoryException(Throwable ex)
	{
		super(ex);
	}
}
