/*
 * Answers a ReportConfigRequest by writing one report configuration as XML. The SAX parser calls
 * startElement first, which checks the root element name and stores the reportcfg-id attribute in
 * m_configID. handleRequest then reads that field and either builds a default configuration (id
 * -1) or loads the stored one for the session's silo. It streams the result through
 * ReportConfigExporterV11 inside a ReportConfigResponse element, so it depends on startElement
 * having run.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.belbeno.nex.nsc.report.ReportTemplateID;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.report.ReportConfig;
import com.belbeno.nexpose.report.ReportConfigExporterV11;
import com.belbeno.nexpose.report.ReportConfigID;
import com.belbeno.nexpose.report.ReportExporterConfig;
import com.belbeno.nexpose.report.ReportFormat;
import com.belbeno.nexpose.report.ReportService;
import com.belbeno.nexpose.report.ReportTemplate;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ReportConfigRequestHandler extends ReportRequestHandler
{
	/**
	 * Sentinel -1 selects the default, unsaved configuration in handleRequest; startElement
	 * overwrites it with the parsed id, so a request that sends reportcfg-id="-1" also gets the
	 * default.
	 */
	private int m_configID = -1;


	@Override
	protected String getRequestType()
	{
		return "ReportConfig";
	}

	@Override
	protected void handleRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException, SQLException, DataStoreException
	{
		Writer writer = httpResponse.getWriter();


		ReportConfig config = null;
		try
		{
			ReportService reportService = NexsharedAvoidUsingMeBeanProvider.getReportService();

			// Example: reportcfg-id="-1" builds an HTML audit-report configuration named "New
			// Report" with NEW_CONFIG_ID, while reportcfg-id="12" looks up configuration 12 within
			// the session silo.
			if (m_configID == -1)
			{
				ReportTemplate template = new ReportTemplate();
				template.setID( new ReportTemplateID("audit-report"));
				config = new ReportConfig(ReportConfig.NEW_CONFIG_ID, "New Report", 1, template);
				config.setExporterConfig(new ReportExporterConfig(ReportFormat.HTML));
			}
			else
			{
				config = reportService.getReportConfig(new ReportConfigID(getSessionSiloID(), m_configID));
			}
		}
		catch (Exception e)
		{
			// Any exception from building or loading the configuration becomes an error response
			// and the method returns, so the success wrapper below is never started.
			reportError(httpResponse, "ReportConfigResponse", "Could not retrieve report Config: " + e.getLocalizedMessage());
			return;
		}

		ReportConfigExporterV11 rce = new ReportConfigExporterV11();
		// The exporter writes only the configuration body; the wrapper tags are written here and
		// must stay paired around it.
		writer.write("<ReportConfigResponse success=\"1\">\n");
		rce.export(config, writer);
		writer.write("</ReportConfigResponse>\n");
	}


	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		if (!"ReportConfigRequest".equals(qName))
		{
			throw new SAXException("Expected ReportConfigRequest, received " + qName);
		}

		super.startElement(uri, localName, qName, attributes);

		String valueStr = attributes.getValue("reportcfg-id");
		if (valueStr == null || valueStr.length() == 0)
		{
			throw new SAXException("template-id must be specified");
		}
		try
		{
			// A non-numeric value such as "abc" is rethrown as a SAXException, which ends the
			// parse before handleRequest can use m_configID.
			m_configID = Integer.parseInt(valueStr);
		}
		catch (NumberFormatException e)
		{
			throw new SAXException("Invalid configID: " + valueStr);
		}
	}
}
