/*
 * Signals datastore use before the database behind DBManager was initialized.
 */
package com.belbeno.nexpose.datastore;

public class DataStoreUninitializedException extends DataStoreException {

	public DataStoreUninitializedException(String message)
	{
		super(message);
	}

}
