/*
 * Deletes either one generated report or a whole report configuration, then answers with a
 * ReportDeleteResponse whose success flag is 1 or 0. startElement reads the optional report-id and
 * reportcfg-id attributes into two fields that default to -1. handleRequest acts on whichever of
 * them was set.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.belbeno.nex.nsc.report.ReportID;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.report.ReportConfigID;
import com.belbeno.nexpose.report.ReportService;
import com.belbeno.nexpose.report.service.ReportServiceException;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ReportDeleteRequestHandler extends ReportRequestHandler
{
	/**
	 * -1 means the matching attribute was missing or empty; both fields use this sentinel.
	 */
	private int m_rConfigID = -1;
	private int m_rGenID = -1;


	@Override
	protected String getRequestType()
	{
		return "ReportDelete";

	}

	@Override
	protected void handleRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException, SQLException,
			DataStoreException, ReportServiceException
	{
		ReportService reportService = NexsharedAvoidUsingMeBeanProvider.getReportService();

		boolean deleted = false;

		// When both ids are given, only the generated report is removed. When neither is given,
		// nothing is deleted and success is 0. Example: report-id="7" reportcfg-id="3" removes
		// report 7 and leaves configuration 3.
		if (m_rGenID != -1)
		{
			deleted = reportService.removeReport(new ReportID(m_rGenID));
		}
		else if (m_rConfigID != -1)
		{
			// Configurations are addressed with the session silo id, while generated reports are
			// addressed by report id alone.
			deleted = reportService.removeReportConfig(new ReportConfigID(getSessionSiloID(), m_rConfigID));
		}

		Writer writer = httpResponse.getWriter();

		writer.write("<ReportDeleteResponse success=\"");
		writer.write(deleted ? "1" : "0");
		writer.write("\"/>\n");
	}


	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		if (!"ReportDeleteRequest".equals(qName))
		{
			throw new SAXException("Expected ReportDeleteRequest, received " + qName);
		}

		super.startElement(uri, localName, qName, attributes);

		// An empty attribute is treated like a missing one and leaves the field at -1.
		String valueStr = attributes.getValue("reportcfg-id");
		if (valueStr != null && valueStr.length() != 0)
		{
			m_rConfigID = Integer.parseInt(valueStr);
		}

		valueStr = attributes.getValue("report-id");
		if (valueStr != null && valueStr.length() != 0)
		{
			m_rGenID = Integer.parseInt(valueStr);
		}
	}
}
