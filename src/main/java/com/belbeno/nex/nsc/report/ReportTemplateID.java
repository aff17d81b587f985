package com.belbeno.nex.nsc.report;

import com.belbeno.model.identity.typesafe.TypeSafeStringID;

/**
 * The ID of a report template.
 */
public class ReportTemplateID extends TypeSafeStringID
{
	/** The placeholder ID of a template that is not stored yet. */
	public static final ReportTemplateID NEW_TEMPLATE_ID = new ReportTemplateID("-1");

	public ReportTemplateID(String id)
	{
		super(id);
	}
}
