/*
 * Response that carries the report section summaries back to the requestor. With
 * XmlAccessType.NONE only the annotated getter is marshalled, writing one ReportSectionSummary
 * element per list entry.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.report;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * @see ReportSectionListingRequest
 * 
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "ReportSectionListingResponse")
public class ReportSectionListingResponse extends Response
{
	/**
	 * Not annotated itself; it reaches the XML only through the annotated getter.
	 */
	private List<ReportSectionSummary> m_reportSectionSummary;
	
	
	/**
	 * The call to super must come first, so the exception follows it; any call to this constructor
	 * fails, leaving the public constructor as the way to build a response.
	 */
	ReportSectionListingResponse()
	{
		super(null);
		throw new RuntimeException("The default constructor may not be invoked.");
	}
	
	
	public ReportSectionListingResponse(String syncId, List<ReportSectionSummary> reportSectionSummary)
	{
		super(syncId);

		// The list reference is stored as passed, so later changes by the caller appear in the
		// response.
		this.setReportSectionSummary(reportSectionSummary);
	}
	
	
	/**
	 * @return    summary information about the report.
	 */
	@XmlElement(name = "ReportSectionSummary")
	public List<ReportSectionSummary> getReportSectionSummary()
	{
		return m_reportSectionSummary;
	}

	/**
	 * @param reportSectionSummary   summary information about the report.
	 */
	public void setReportSectionSummary(List<ReportSectionSummary> reportSectionSummary)
	{
		m_reportSectionSummary = reportSectionSummary;
	}
}
