/*
 * Lists every generated report for one report configuration. startElement checks the root element
 * and stores the required reportcfg-id. handleRequest fetches the summaries for that configuration
 * in the session silo. For each report it writes one ReportSummary element with its status and ISO
 * 8601 generation time, plus a report-URI when the report file maps to a virtual path.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.report.ReportConfigID;
import com.belbeno.nexpose.report.ReportService;
import com.belbeno.nexpose.report.ReportSummary;
import com.belbeno.nexpose.report.service.ReportServiceException;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ReportHistoryRequestHandler extends ReportRequestHandler
{
	/**
	 * Set only by startElement, so handleRequest depends on the parse having run first.
	 */
	private int m_reportCfgID;

	@Override
	protected String getRequestType()
	{
		return "ReportHistory";
	}

	@Override
	protected void handleRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException, ReportServiceException
	{
		Writer writer = httpResponse.getWriter();
		ReportService reportService = NexsharedAvoidUsingMeBeanProvider.getReportService();
		ReportConfigID cfgID = new ReportConfigID(getSessionSiloID(), m_reportCfgID);
		// A ReportServiceException here propagates out of handleRequest before any output has been
		// written.
		Collection<ReportSummary> reportSummaries = reportService.getReportSummaries(cfgID);

		writer.write("<ReportHistoryResponse success=\"1\">\n");
		for (ReportSummary reportSummary : reportSummaries)
		{
			// Each summary is written inside its own try, so a failing entry is logged and the
			// loop continues. Text already written for that entry stays in the output.
			try
			{
				writer.write("<ReportSummary id=\"");
				writer.write(Integer.toString(reportSummary.getReportID().getID()));
				writer.write("\" cfg-id=\"");
				writer.write(Integer.toString(m_reportCfgID));
				writer.write("\" status=\"");
				// Status and URI go through writeEscaped because they are free text; the numeric
				// ids and the formatted date are written directly.
				writeEscaped(writer, reportSummary.getReportStatus().getPrettyName());
				writer.write("\" generated-on=\"");
				// getGeneratedOn is passed to new Date, so it is read as milliseconds since the
				// epoch and then formatted by m_dfISO8601.
				writer.write(m_dfISO8601.format(new Date(reportSummary.getGeneratedOn())));

				String reportURI = getReportURI(httpRequest, reportSummary.getReportFile());
				// The report-URI attribute is left out entirely when getReportURI returns null,
				// which happens for a null file or a failed lookup.
				if (reportURI != null)
				{
					writer.write("\" report-URI=\"");
					writeEscaped(writer, reportURI);
				}
				writer.write("\"/>\n");
			}
			catch (Throwable t)
			{
				LoggerConstants.DEFAULT_LOGGER.warn("Failed to write ReportSummary to request context.", t);
			}
		}
		writer.write("</ReportHistoryResponse>\n");
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
	{
		if (!"ReportHistoryRequest".equals(qName))
		{
			throw new SAXException("Expected ReportHistoryRequest, received " + qName + '.');
		}

		super.startElement(uri, localName, qName, atts);

		String valueStr = atts.getValue("reportcfg-id");
		if (valueStr == null || valueStr.isEmpty())
		{
			throw new SAXException("Missing reportcfg-id in ReportHistoryRequest.");
		}

		m_reportCfgID = Integer.parseInt(valueStr);
	}

}
