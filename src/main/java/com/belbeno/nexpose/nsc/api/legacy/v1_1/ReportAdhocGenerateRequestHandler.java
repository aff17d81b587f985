/*
 * Generates a one-off report from an XML request and returns its files as a MIME multipart
 * response. SAX events other than the root element feed an AdhocReportConfigImporter, which is
 * created lazily once the user is found to hold the global manage-reports privilege. handleRequest
 * saves that config, starts generation and blocks on the result. It then sends an XML success part
 * followed by each output file, base64-encoded through a temp file. On every exit the saved config
 * is removed and mime*.tmp files in the temp directory are deleted.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.belbeno.content.MimeContentAdapter;
import com.belbeno.content.MimeMultipartContent;
import com.belbeno.content.MimeUtils;
import com.belbeno.io.IOTools;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.PrivilegeException;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.report.IReportCreationContext;
import com.belbeno.nexpose.report.ReportConfig;
import com.belbeno.nexpose.report.ReportConfigID;
import com.belbeno.nexpose.report.ReportCreationContext;
import com.belbeno.nexpose.report.ReportService;
import com.belbeno.nexpose.report.service.ReportServiceException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.request.RequestContextHolder;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ReportAdhocGenerateRequestHandler
extends ReportRequestHandler
{
	/**
	 * Null until the first getConfigImporter call succeeds; a failed creation leaves it null, so
	 * the next call repeats the privilege check.
	 */
	private AdhocReportConfigImporter m_configImporter = null;

	public ReportAdhocGenerateRequestHandler()
	{
	}

	protected String getRequestType()
	{
		return "ReportAdhocGenerate";
	}

	protected void handleRequest(HttpServletRequest request, HttpServletResponse response)
			throws IOException, SQLException, ReportServiceException
	{
		// NEW_CONFIG_ID marks that no config was saved, so finally removes one only after
		// createReportConfig has returned.
		ReportConfigID config_id = ReportConfig.NEW_CONFIG_ID;
		List<File> temp_files = null;

		final ReportService svc = NexsharedAvoidUsingMeBeanProvider.getReportService();
		temp_files = Collections.emptyList();
		try
		{
			ReportConfig config = getConfigImporter().getReportConfig();
			try {
				config_id = svc.createReportConfig(config);
			}
			catch (Throwable exp) {
				reportException(response, "ReportAdhocGenerateResponse", exp);
				return;
			}

			Future<?> creationContextFuture;
			try {
				creationContextFuture = svc.generateReport(config_id);
			}
			catch (Throwable exp) {
				LoggerConstants.DEFAULT_LOGGER.warn("Problem generating report (ID {}).", config_id, exp);
				reportException(response, "ReportAdhocGenerateResponse", exp);
				return;
			}

			IReportCreationContext reportCreationContext = null;
			try {
				// Blocks until generation ends; a failure inside generation or an interrupt lands
				// in this catch and is reported.
				reportCreationContext = (IReportCreationContext) creationContextFuture.get();
			} catch (Throwable e) {
				LoggerConstants.DEFAULT_LOGGER.warn("Problem generating report (ID {}).", config_id, e);
				reportException(response, "ReportAdhocGenerateResponse", e);
				return;
			}

			final File reportDir = ReportCreationContext.getReportOutputDir(
					reportCreationContext.getReportDirectory(), reportCreationContext.getGeneratedReportID());
			// listFiles returns null when the directory is missing or unreadable; both null and an
			// empty directory end in an error response.
			File[] files = reportDir.listFiles();
			if ((files == null) || (files.length <= 0)) {
				reportError(response, "ReportAdhocGenerateResponse", "No report files were generated");
				return;
			}

			MimeMultipartContent content = new MimeMultipartContent();
			// The content type with its boundary is set before the output stream is obtained and
			// written, since headers cannot change once the body is committed.
			response.setContentType("multipart/mixed; boundary=" + content.getBoundary());

			temp_files = new ArrayList<>(files.length);

			//Add the XML response as the first mime multipart object, prior to
			//putting in the generated report files.
			final byte[] responseBytes = "<ReportAdhocGenerateResponse success=\"1\"/>".getBytes("UTF-8");
			final InputStream responseInputStream = new ByteArrayInputStream(responseBytes);
			final MimeContentAdapter responseObject =  new MimeContentAdapter(responseInputStream, "application/xml", null, "UTF-8", -1L);
			responseObject.setName("response_xml");
			content.add(responseObject);

			for (File file : files) {

				// Each file is copied to a base64-encoded temp file and streamed from there, named
				// after the original file, with a MIME type guessed from its name and text/plain
				// as the default.
				File temp_file = MimeUtils.makeTempBase64File(file);
				temp_files.add(temp_file);

				FileInputStream fis = new FileInputStream(temp_file);
				MimeContentAdapter adapter = new MimeContentAdapter(
						fis, MimeUtils.guessMimeType(file.getName(), "text/plain"),
						"base64", null, -1L);
				adapter.setName(file.getName());
				content.add(adapter);
			}

			OutputStream out = response.getOutputStream();
			content.writeContent(out);
		} finally {
			// Compares by reference with the sentinel; the saved ad hoc config is removed on every
			// exit path, including failed generation or streaming.
			if (config_id != ReportConfig.NEW_CONFIG_ID) {
				svc.removeReportConfig(config_id);
			}
			// If we base64 encoded these files them some are left lying around not needed
			try {
				// Deletes every file matching mime*.tmp in the JVM temp directory, not only those
				// made for this request; the double cast views the raw result as paths.
				for (Path t : (Collection<Path>) (Collection) IOTools.findFiles(new File(System.getProperty("java.io.tmpdir")).toPath(), "mime*.tmp")) {
					if ( t.toFile().delete() ) {
						LoggerConstants.DEFAULT_LOGGER.debug("Deleted temp file {}.", t.toFile().getCanonicalPath());
					}
				}
			} catch (Throwable exc) {
				// Cleanup errors are logged and swallowed so they cannot replace the response or
				// an earlier exception.
				LoggerConstants.DEFAULT_LOGGER.error("Unable to delete temporary files.", exc);
			}
		}
	}

	public void startElement(String namespaceURI, String localName, String qName, Attributes attr)
			throws SAXException
	{
		// Only the root element goes to the base handler; every other element, end tag and text
		// goes to the config importer, so the first nested element triggers the privilege check.
		if ("ReportAdhocGenerateRequest".equals(qName))
		{
			super.startElement(namespaceURI, localName, qName, attr);
		}
		else
			getConfigImporter().startElement(namespaceURI, localName, qName, attr);
	}

	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException
	{
		getConfigImporter().endElement(namespaceURI, localName, qName);
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException
	{
		getConfigImporter().characters(ch, start, length);
	}

	protected AdhocReportConfigImporter getConfigImporter()
	{
		if (m_configImporter == null)
		{
			try
			{
				// Looks up the request user, requires GLOBAL_MANAGE_REPORTS and builds the
				// importer with the user's integer ID.
				User user = NexsharedAvoidUsingMeBeanProvider.getRequestUserProvider().getUser();
				boolean hasGlobalPrivilege = NexsharedAvoidUsingMeBeanProvider.getUserPrivilegeRepository()
						.hasGlobalPrivilege(user.getUserID(), Privilege.GLOBAL_MANAGE_REPORTS);
				if (!hasGlobalPrivilege)
				{
					throw new PrivilegeException("You don't have permission to create a report.");
				}
				m_configImporter = new AdhocReportConfigImporter((Integer) user.getID().getID());
			}
			catch (Exception e)
			{
				// Any failure, including the missing privilege, surfaces as an unchecked exception
				// so it can pass through callers that declare only SAXException.
				throw new RuntimeException("Error initializing report config importer: " + e.getMessage(), e);
			}
			finally {
				// Clears the thread's Spring request attributes after every attempt, whether it
				// succeeded or not.
				RequestContextHolder.resetRequestAttributes();
			}
		}

		return m_configImporter;
	}
}
