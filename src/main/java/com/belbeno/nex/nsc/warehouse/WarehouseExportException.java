package com.belbeno.nex.nsc.warehouse;

/**
 * Failure to export to the data warehouse.
 */
public class WarehouseExportException extends Exception
{
	private static final long serialVersionUID = 1L;

	public WarehouseExportException(String message)
	{
		super(message);
	}

	public WarehouseExportException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
