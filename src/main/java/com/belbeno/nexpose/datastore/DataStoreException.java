package com.belbeno.nexpose.datastore;

/**
 * Thrown if an exception occurs for an IDataStore.
 */
public class DataStoreException extends Exception {
	/**
	 * Construct an instance of DataStoreException with a
	 * descriptive message.
	 */
	public DataStoreException(String p_msg) {
		super(p_msg);
	}

	/**
	 * p_reason is kept as the cause so it appears in stack traces.
	 */
	public DataStoreException(String p_msg, Exception p_reason) {
		super(p_msg, p_reason);
	}
}
