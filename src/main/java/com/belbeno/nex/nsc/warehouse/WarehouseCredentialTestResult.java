package com.belbeno.nex.nsc.warehouse;

/**
 * The outcome of a test of the credentials of a warehouse database: success, or the exception that the
 * connection failed with.
 */
public class WarehouseCredentialTestResult
{
	private final Exception m_exception;

	/**
	 * @param exception The failure of the connection, or {@code null} when it succeeded.
	 */
	public WarehouseCredentialTestResult(Exception exception)
	{
		m_exception = exception;
	}

	public boolean successful()
	{
		return m_exception == null;
	}

	public Exception getException()
	{
		return m_exception;
	}
}
