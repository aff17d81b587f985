/*
 * Checked exception declared by the site summary service methods, built from a message, a cause,
 * or both.
 */
package com.belbeno.nexpose.spi;

public class SiteSummaryServiceException extends Exception
{
	public SiteSummaryServiceException(String message)
	{
		super(message);
	}
	
	public SiteSummaryServiceException(Throwable cause)
	{
		super(cause);
	}

	public SiteSummaryServiceException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
