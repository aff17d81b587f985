/*
 * Returns the definition of one report template as XML. startElement checks the root element and
 * turns the template-id attribute into m_templID, mapping "-1" to NEW_TEMPLATE_ID. handleRequest
 * loads that template from the template service. Unless the template is missing or of type JASPER,
 * it exports the template inside a ReportTemplateConfigResponse. This class extends
 * APIRequestHandler directly and uses no session silo.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.belbeno.nex.nsc.report.ReportTemplateID;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.api.legacy.v1_0.APIRequestHandler;
import com.belbeno.nexpose.report.ReportTemplate;
import com.belbeno.nexpose.report.ReportTemplateExporter;
import com.belbeno.nexpose.report.ReportTemplateType;
import com.belbeno.nexpose.report.service.ReportTemplateServiceException;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ReportTemplateConfigRequestHandler extends APIRequestHandler
{
	/**
	 * Stays null until startElement sets it, and handleRequest passes it to the template service
	 * as is.
	 */
	private ReportTemplateID m_templID = null;


	@Override
	protected String getRequestType()
	{
		return "ReportTemplateConfig";
	}

	@Override
	protected void handleRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException, SQLException, DataStoreException, ReportTemplateServiceException
	{

		ReportTemplate template = NexsharedAvoidUsingMeBeanProvider.getReportTemplateService().getReportTemplate(m_templID);
		// A JASPER template gets the same not-found error as a missing one, so only other template
		// types are ever exported.
		if (template == null || ReportTemplateType.JASPER.equals(template.getType()))
		{
			reportError(httpResponse, "RepportTemplateConfigRequest", "Template not found: " + m_templID);
			return;
		}

		Writer writer = httpResponse.getWriter();
		writer.write("<ReportTemplateConfigResponse success=\"1\">\n");
		new ReportTemplateExporter().export(template, writer);
		writer.write("</ReportTemplateConfigResponse>\n");
	}


	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		// This handler does not pass the root element on to super.startElement.
		if (!"ReportTemplateConfigRequest".equals(qName))
		{
			throw new SAXException("Expected ReportTemplateConfigRequest, received " + qName);
		}

		String templateIDStr = attributes.getValue("template-id");
		if (templateIDStr == null || templateIDStr.length() == 0)
		{
			throw new SAXException("template-id must be specified");
		}

		// Example: template-id="-1" yields ReportTemplateID.NEW_TEMPLATE_ID, while "audit-report"
		// is wrapped as given; ids are kept as strings and not parsed as numbers.
		if ("-1".equals(templateIDStr))
		{
			m_templID = ReportTemplateID.NEW_TEMPLATE_ID;
		}
		else
		{
			m_templID = new ReportTemplateID(templateIDStr);
		}
	}
}
