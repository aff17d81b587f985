package com.belbeno.nex.system.db.schema.upgrade;

/**
 * Failure to upgrade a database schema.
 */
public class DBUpgradeException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DBUpgradeException(String message)
	{
		super(message);
	}

	public DBUpgradeException(Throwable cause)
	{
		super(cause);
	}
}
