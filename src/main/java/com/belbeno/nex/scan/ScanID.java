package com.belbeno.nex.scan;

import com.belbeno.logging.LogContext;
import com.belbeno.model.identity.typesafe.TypeSafeLongID;

/**
 * The ID of a scan.
 */
public class ScanID extends TypeSafeLongID
{
	public ScanID(Long id)
	{
		super(id);
	}

	public static LogContext scanIDContext(ScanID id)
	{
		return LogContext.context("Scan ID", id);
	}
}
