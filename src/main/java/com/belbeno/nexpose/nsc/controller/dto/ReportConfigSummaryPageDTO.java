/*
 * Returns one page of report configuration summaries together with a total record count, a
 * displayed record count and a draw counter that the caller passes in. All values are set once in
 * the constructor, and no setters exist.
 */
package com.belbeno.nexpose.nsc.controller.dto;

import com.belbeno.nexpose.report.ReportConfigSummary;

import java.util.Collection;

public class ReportConfigSummaryPageDTO {

	private long m_totalRecords;
	private long m_totalDisplayedRecords;
	private int m_drawCount;
	private Collection<ReportConfigSummary> m_reportConfigSummaries;
	
	public long getiTotalRecords() {
		return m_totalRecords;
	}

	public long getiTotalDisplayRecords() {
		return m_totalDisplayedRecords;
	}

	public int getsEcho() {
		return m_drawCount;
	}

	public Collection<ReportConfigSummary> getRecords() {
		return m_reportConfigSummaries;
	}


	
	/**
	 * The collection reference is stored as given, so later changes the caller makes to that
	 * collection show up in getRecords.
	 */
	public ReportConfigSummaryPageDTO(
			long totalRecords, long totalDisplayedRecords,
			int drawCount, Collection<ReportConfigSummary> reportConfigSummaries) {
		m_totalRecords = totalRecords;
		m_totalDisplayedRecords = totalDisplayedRecords;
		m_drawCount = drawCount;
		m_reportConfigSummaries = reportConfigSummaries;
	}


}
