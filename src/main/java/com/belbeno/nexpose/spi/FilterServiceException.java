/*
 * Checked exception pairing a reason message with the underlying failure.
 */
package com.belbeno.nexpose.spi;

public class FilterServiceException extends Exception
{
	public FilterServiceException(String reason, Exception e)
	{
		super(reason, e);
	}
}
