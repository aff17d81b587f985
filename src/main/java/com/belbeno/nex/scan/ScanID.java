package com.belbeno.nex.scan;

import com.belbeno.logging.LogContext;
import com.belbeno.model.identity.typesafe.TypeSafeLongID;

/**
 * The ID of a scan.
 */
public class ScanID extends TypeSafeLongID
{
	/** The ID value of a scan that is not started yet. */
	private static final long NEW_SCAN_ID = -1L;

	public ScanID(long id)
	{
		super(id);
	}

	/**
	 * @return Whether this is the ID of a scan that is not started yet.
	 */
	public boolean isNewScan()
	{
		return Long.valueOf(NEW_SCAN_ID).equals(getID());
	}

	public static LogContext scanIDContext(ScanID id)
	{
		return LogContext.context("Scan ID", id);
	}

	/**
	 * @param id The ID of a scan on a remote engine.
	 */
	public static LogContext remoteScanIDContext(ScanID id)
	{
		return LogContext.context("Remote Scan ID", id);
	}
}
