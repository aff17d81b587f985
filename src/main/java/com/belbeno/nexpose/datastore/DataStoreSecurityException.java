/*
 * Signals that the current user lacks the rights a datastore operation needs.
 */
package com.belbeno.nexpose.datastore;

public class DataStoreSecurityException extends DataStoreException
{

	public DataStoreSecurityException(String message)
	{
		super(message);
	}

}
