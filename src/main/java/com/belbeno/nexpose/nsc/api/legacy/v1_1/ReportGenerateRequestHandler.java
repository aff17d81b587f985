/*
 * Starts generating a report from a saved configuration and answers with a ReportSummary whose
 * status is Started. startElement requires a report-id attribute; handleRequest uses it as a
 * configuration id and echoes it back as cfg-id. handleRequest first checks memory headroom, then
 * asks the report service to generate and writes the id of the new report.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.belbeno.nex.nsc.report.ReportID;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.report.ReportConfigID;
import com.belbeno.nexpose.report.service.ReportServiceException;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ReportGenerateRequestHandler extends ReportRequestHandler
{
	/**
	 * Holds the parsed report-id value, which handleRequest wraps in a ReportConfigID together
	 * with the session silo id.
	 */
	private int m_reportID;


	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		if (!"ReportGenerateRequest".equals(qName))
		{
			throw new SAXException("Expected ReportGenerateRequest, received " + qName);
		}

		super.startElement(uri, localName, qName, attributes);

		String valueStr = attributes.getValue("report-id");
		if (valueStr == null || valueStr.isEmpty())
		{
			throw new SAXException("Missing report-id in ReportGenerateRequest");
		}

		m_reportID = Integer.parseInt(valueStr);
	}


	@Override
	protected void handleRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException, SQLException, DataStoreException, ReportServiceException
    {
		Writer writer = httpResponse.getWriter();

		// Fail if there's not enough resources to generate a report.
    	if (!this.resourcesAvailableForReport(httpResponse, "ReportGenerateResponse", "Insufficient memory resources to create a new report")) { return; }

		// The request attribute is used as a configuration id here, not as the id of an existing
		// generated report.
		ReportConfigID reportID = new ReportConfigID(getSessionSiloID(), m_reportID);

		ReportID newReportID;
		try
		{
			// The new report's id is read from the pre-creation context returned by
			// generateReport. The response always reports status Started and never a final state.
			newReportID = NexsharedAvoidUsingMeBeanProvider.getReportService().generateReport(reportID)
					.getPreCreationContext().getGeneratedReportID();
		}
		catch(Throwable t)
		{
			// Catching Throwable turns any failure from the service into an error response;
			// nothing has been written to the writer yet at this point.
			this.reportError(httpResponse, "ReportGenerateResponse", "Error while generating report. " + t.getMessage());
			return;
		}

		writer.write("<ReportGenerateResponse success=\"1\">\n");
		writer.write("<ReportSummary id=\"");


		// If the context yields no id, the attribute reads Unknown instead of failing, for example
		// id="Unknown" cfg-id="5".
		writer.write((newReportID != null) ? Integer.toString(newReportID.getID()) : "Unknown");
		writer.write("\" cfg-id=\"");
		writer.write(Integer.toString(this.m_reportID));
		writer.write("\" status=\"Started\"/>\n");
		writer.write("</ReportGenerateResponse>\n");
	}

	@Override
	protected String getRequestType()
	{
		return "ReportGenerate";
	}

}
