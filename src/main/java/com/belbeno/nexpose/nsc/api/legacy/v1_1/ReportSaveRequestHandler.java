/*
 * Creates or updates a report configuration from a ReportSaveRequest and can generate it right
 * away. The root element is handled here and sets m_generateNow from generate-now. Every nested
 * start tag, every end tag and all text are forwarded to a ReportConfigImporter, which builds the
 * configuration while the XML streams in. handleRequest then takes the built configuration and
 * creates it if it has no id, or updates it otherwise. It may start a one-off generation, replies
 * with the configuration id, and resets the importer.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.PrivilegeException;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.report.ReportConfig;
import com.belbeno.nexpose.report.ReportConfigID;
import com.belbeno.nexpose.report.ReportConfigImporter;
import com.belbeno.nexpose.report.ReportException;
import com.belbeno.nexpose.report.ReportFrequency;
import com.belbeno.nexpose.report.ReportService;
import com.belbeno.nexpose.report.service.ReportServiceException;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ReportSaveRequestHandler extends ReportRequestHandler
{
	/**
	 * Created lazily by getReportConfigImporter after a privilege check, then reused by every SAX
	 * callback and by handleRequest.
	 */
	private ReportConfigImporter m_configImporter = null;
	/**
	 * Defaults to true; only generate-now="0" turns it off, so values such as "false" still
	 * generate.
	 */
	private boolean m_generateNow = true;

	protected ReportConfigImporter getReportConfigImporter()
	{
		if (m_configImporter == null)
		{
			try
			{
				// The global report-management privilege is checked only once, by the first call
				// that needs the importer; later calls reuse the stored instance.
				User user = NexsharedAvoidUsingMeBeanProvider.getRequestUserProvider().getUser();
				if(!NexsharedAvoidUsingMeBeanProvider.getUserPrivilegeRepository().hasGlobalPrivilege(user.getUserID() ,Privilege.GLOBAL_MANAGE_REPORTS))
				{
					throw new PrivilegeException("You don't have permission to create a report.");
				}

				m_configImporter = new ReportConfigImporter(NSC.getReportDecryptor(), user.getUserID(), NSC.getServerCertificate(), this.getSessionSiloID());
			}
			catch (Exception e)
			{
				// Both a missing privilege and any setup failure surface as this RuntimeException,
				// with the original exception as its cause.
				throw new RuntimeException("Unable to initialize report config importer.", e);
			}
		}
		return m_configImporter;
	}

	@Override
	protected String getRequestType()
	{
		return "ReportSave";
	}

	@Override
	protected void handleRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException, SQLException, ReportException, ReportServiceException
	{
		Writer writer = httpResponse.getWriter();

		ReportConfig reportConfig = getReportConfigImporter().getReportConfig();
		ReportService reportService = NexsharedAvoidUsingMeBeanProvider.getReportService();
		// A null id marks a configuration that has not been stored yet, which selects create
		// instead of update.
		ReportConfigID configID = reportConfig.getID();
        try
        {
			if (configID == null)
            {
				configID = reportService.createReportConfig(reportConfig);
			}
			else
			{
				reportService.updateReportConfig(reportConfig);
			}

			// Generation needs a stored id, generate-now other than "0", and the THIS_TIME_ONLY
			// frequency. Example: with generate-now absent and THIS_TIME_ONLY, a report is
			// started; with generate-now="0", the configuration is only saved.
			if (configID != null && m_generateNow && ReportFrequency.THIS_TIME_ONLY.equals(reportConfig.getReportFrequency()))
			{
				// Fail if there's not enough resources to generate a report.
				if (this.resourcesAvailableForReport(httpResponse, "ReportGenerateResponse", "Insufficient memory resources to create a new report")) {
					reportService.generateReport(configID);
				} else {
					// The configuration has already been saved here, but the reply is the
					// ReportGenerateResponse error from the resource check, and no
					// ReportSaveResponse follows.
					return;
				}
			}
		}
		catch(Throwable t)
		{
			// Any Throwable from create, update or generation is passed to reportException, and
			// the success response is skipped.
			this.reportException(httpResponse, "ReportSaveResponse", t);
			return;
		}

		writer.write("<ReportSaveResponse success=\"1\" reportcfg-id=\"");
		writer.write(Integer.toString(reportConfig.getID().getConfigID()));
		writer.write("\"/>\n");

		// Clean up for next import
		getReportConfigImporter().reset();
	}


	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		// Only the root element goes through the base class; every other start tag is part of the
		// configuration body.
		if ("ReportSaveRequest".equals(qName))
		{
			super.startElement(uri, localName, qName, attributes);
			// Don't generate the report if generate-now = "0" in the input XML, but generate it by default
			m_generateNow = !"0".equals(attributes.getValue("generate-now"));
		}
		else
		{
			// Delegate most parsing work to the XML parser so it can deal with
			// importing bad XML data.
			getReportConfigImporter().startElement(uri, localName, qName, attributes);
		}
	}


	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		// Every end tag, including the closing root tag, is handed to the importer.
		getReportConfigImporter().endElement(uri, localName, qName);
	}


	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		// SAX may split one text node over several calls, and each chunk is passed through
		// unchanged.
		getReportConfigImporter().characters(ch, start, length);
	}
}
