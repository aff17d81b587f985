package com.belbeno.nexpose.report;

import com.belbeno.doc.Section;

/**
 * Callback interface for retrieving and inserting trend analysis data in historical trend reports.
 * 
 */
public interface ITrendAnalysisHelper {
	/**
	 * 
	 * Add the trend analysis data.
	 * 
	 * @param context
	 *            The report creation context to use
	 * @param section
	 *            The section to add the data to
	 */
	public void addTrendAnalysisData(ILegacyReportCreationContext context, Section section) throws ReportException;
}
