package com.belbeno.nex.nsc.report;

import com.belbeno.model.identity.typesafe.TypeSafeIntegerID;

/**
 * The ID of a generated report.
 */
public class ReportID extends TypeSafeIntegerID
{
	public ReportID(Integer id)
	{
		super(id);
	}
}
