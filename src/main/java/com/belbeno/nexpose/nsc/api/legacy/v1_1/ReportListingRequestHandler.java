/*
 * Lists every report configuration together with the state of its most recent report. startElement
 * only checks the root element, because the request carries no parameters. For each configuration
 * summary, handleRequest writes a ReportConfigSummary element with the template id, configuration
 * id, status and name. When the latest report has a generation time, it also writes that time and
 * the report-URI. A failure on one entry is logged and the loop moves on to the next.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.nsc.report.ReportTemplateID;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.report.ReportConfigSummary;
import com.belbeno.nexpose.report.ReportService;
import com.belbeno.nexpose.report.ReportStatus;
import com.belbeno.nexpose.report.ReportSummary;
import com.belbeno.nexpose.report.service.ReportServiceException;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ReportListingRequestHandler extends ReportRequestHandler
{
	@Override
	protected String getRequestType()
	{
		return "ReportListing";
	}

	@Override
	protected void handleRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException, SQLException,
			DataStoreException, ReportServiceException
	{
		ReportService reportService = NexsharedAvoidUsingMeBeanProvider.getReportService();
		Writer writer = httpResponse.getWriter();
		// Unlike the history and config handlers, this lookup is made without the session silo id.
		Collection<ReportConfigSummary> configSummaries = reportService.getReportConfigSummaries();

		writer.write("<ReportListingResponse success=\"1\">\n");
		for (ReportConfigSummary configSummary : configSummaries)
		{
			try
			{
				// May be null; in that case status falls back to ReportStatus.UNKNOWN and
				// generated-on is written empty.
				ReportSummary reportSummary = configSummary.getMostRecentReportSummary();

				writer.write("<ReportConfigSummary template-id=\"");
				ReportTemplateID templateID = configSummary.getReportTemplateID();
				// A null template id leaves template-id as an empty attribute instead of failing
				// the entry.
				if (templateID != null)
				{
					writer.write(templateID.getID());
				}
				writer.write("\" cfg-id=\"");
				writer.write(Integer.toString(configSummary.getID().getConfigID()));
				writer.write("\" status=\"");
				if (reportSummary != null)
				{
					writeEscaped(writer, reportSummary.getReportStatus().getPrettyName());
				}
				else
				{
					writer.write(ReportStatus.UNKNOWN.getPrettyName());
				}
				writer.write("\" name=\"");
				writeEscaped(writer, configSummary.getName());
				writer.write("\" generated-on=\"");

				// A generation time of -1L counts as none. Example: a latest report with
				// getGeneratedOn() == -1 yields generated-on="" with no report-URI after it.
				if (reportSummary != null && reportSummary.getGeneratedOn() != -1L)
				{
					writer.write(m_dfISO8601.format(new Date(reportSummary.getGeneratedOn())));

					String reportURI = getReportURI(httpRequest, reportSummary.getReportFile());
					if (reportURI != null)
					{
						writer.write("\" report-URI=\"");
						writeEscaped(writer, reportURI);
					}
				}

				// Closes whichever attribute was opened last, either generated-on or report-URI.
				writer.write("\"/>\n");
			}
			catch (Throwable t)
			{
				// Logging per entry keeps the remaining configurations in the listing, and the
				// closing tag below is still written after the loop.
				LoggerConstants.DEFAULT_LOGGER.warn("Failed to write ReportConfigSummary to request context.", t);
			}
		}

		writer.write("</ReportListingResponse>\n");
	}


	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		if (!"ReportListingRequest".equals(qName))
		{
			throw new SAXException("Expected ReportListingRequest, received " + qName);
		}

		super.startElement(uri, localName, qName, attributes);
	}
}
