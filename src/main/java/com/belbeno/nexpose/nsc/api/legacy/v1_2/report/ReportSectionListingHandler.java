/*
 * Answers a report-section listing request by fetching all report sections from the report
 * template service. Each section's name is wrapped in a ReportSectionSummary, and the list is
 * returned with the request's sync identifier.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.report;

import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Api12Exception;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Handler;
import com.belbeno.nexpose.report.ReportSectionData;
import com.belbeno.nexpose.report.service.ReportTemplateServiceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpSession;

public class ReportSectionListingHandler extends Handler<ReportSectionListingRequest, ReportSectionListingResponse>
{
	public ReportSectionListingHandler()
	{
		super(ReportSectionListingRequest.class, ReportSectionListingResponse.class);
	}

	@Override
	public ReportSectionListingResponse handle(ReportSectionListingRequest request, HttpSession session) throws Api12Exception, ReportTemplateServiceException
	{
		List<ReportSectionSummary> reportSectionSummary = new ArrayList<ReportSectionSummary>();
		ReportSectionSummary rss = null;
		Collection<ReportSectionData> sections = null;
		
		sections = NexsharedAvoidUsingMeBeanProvider.getReportTemplateService().getAllReportSections();
		// A null collection from the service yields an empty list rather than a
		// NullPointerException, so the response still carries a list.
		if(sections != null){
			for(ReportSectionData data : sections) 
			{
				// ReportSectionSummary rejects a null or empty name with IllegalArgumentException,
				// so one such section fails the whole request.
				reportSectionSummary.add( new ReportSectionSummary(data.getReportSectioName()));
			}
		}
		
		return new ReportSectionListingResponse(request.getSyncID(), reportSectionSummary);
	}
}
