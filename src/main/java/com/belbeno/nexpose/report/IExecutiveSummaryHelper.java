/*
 * Lets a component add its own data to an executive summary section.
 */
package com.belbeno.nexpose.report;

import com.belbeno.doc.Section;

public interface IExecutiveSummaryHelper
{
	public void addExecutiveSummaryData(ILegacyReportCreationContext context, Section section);
}
