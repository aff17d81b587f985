package com.belbeno.nex.nsc.report;

import com.belbeno.model.identity.typesafe.TypeSafeStringID;

/**
 * The ID of a report template.
 */
public class ReportTemplateID extends TypeSafeStringID implements Comparable<ReportTemplateID>
{
	/** The placeholder ID of a template that is not stored yet. */
	public static final ReportTemplateID NEW_TEMPLATE_ID = new ReportTemplateID("-1");

	public ReportTemplateID(String id)
	{
		super(id);
	}

	/**
	 * Makes the ID of a new template from its name: the name in lower case, each run of other characters than
	 * letters and digits turned into one "-".
	 *
	 * @throws IllegalArgumentException If the name has no letter or digit.
	 */
	public static ReportTemplateID fromName(String name)
	{
		String id = name == null ? "" : name.trim().toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
		if (id.isEmpty())
			throw new IllegalArgumentException("The template name \"" + name + "\" does not make an ID.");
		return new ReportTemplateID(id);
	}

	@Override
	public int compareTo(ReportTemplateID other)
	{
		return String.valueOf(getID()).compareTo(String.valueOf(other.getID()));
	}
}
