/*
 * Checked exception for restriction data that cannot be converted; the row mapper replaces such
 * data with an empty restriction.
 */
package com.belbeno.nexpose.credentials.repo;

public class RestrictionMarshallingException extends Exception
{
	public RestrictionMarshallingException(String message)
	{
		super(message);
	}

	public RestrictionMarshallingException(String message, final Exception e)
	{
		super(message, e);
	}
}
