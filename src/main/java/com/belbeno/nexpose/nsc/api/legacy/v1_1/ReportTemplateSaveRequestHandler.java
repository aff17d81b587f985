/*
 * Handles the ReportTemplateSave API request: SAX callbacks build a report template from the
 * request body, and handleRequest then stores it as a silo or global template and replies with its
 * ID. The root ReportTemplateSaveRequest element only sets the requested scope; every other start
 * tag, every end tag and all character data go to one ReportTemplateImporter, which assembles the
 * template. handleRequest must therefore run after parsing has finished, since it reads both the
 * importer's result and the normalized scope field.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.api.legacy.v1_0.APIRequestHandler;
import com.belbeno.nexpose.report.IReportTemplateService;
import com.belbeno.nexpose.report.ReportTemplate;
import com.belbeno.nexpose.report.ReportTemplateImporter;
import com.belbeno.nexpose.report.ReportTemplateType;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ReportTemplateSaveRequestHandler extends APIRequestHandler {
	/**
	 * Receives all nested request XML and is later asked for the finished template; it is created
	 * once per handler instance in the constructor.
	 */
	private ReportTemplateImporter m_rtImporter;
	
	private static final String SILO_SCOPE = "silo";
	private static final String GLOBAL_SCOPE = "global";
	/**
	 * Holds either SILO_SCOPE or GLOBAL_SCOPE; it starts as silo and is normalized when the root
	 * element is read.
	 */
	private String m_scope;
	
	public ReportTemplateSaveRequestHandler() {
		super();
		m_rtImporter = new ReportTemplateImporter();
		m_scope = SILO_SCOPE;
	}

	@Override
	protected String getRequestType() {
		return "ReportTemplateSave";
	}

	@Override
	protected void handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		Writer writer = response.getWriter();
		ReportTemplate rt = m_rtImporter.getReportTemplate();
		// Templates of the JASPER type are refused with an error response before anything is
		// stored.
		if(ReportTemplateType.JASPER.equals(rt.getType())) {
			reportError(response, "ReportTemplateSaveResponse", String.format("The template could not be saved because the %s type is not supported.", rt.getType().getName()));
			return;
		}
		final IReportTemplateService reportTemplateService = NexsharedAvoidUsingMeBeanProvider.getReportTemplateService();
		final SiloID requestSiloID = getSessionSiloID(); 
		try {
			// A silo save needs both a session silo and silo scope; with no session silo the
			// template is saved globally even when silo scope was requested.
			if ((requestSiloID != null) && (m_scope.equals(SILO_SCOPE))) {
				reportTemplateService.createSiloReportTemplate(rt);
			} else {
				reportTemplateService.createGlobalReportTemplate(rt);
			}
		} catch (Exception e) {
			reportError(response, "ReportTemplateSaveResponse", "Error while saving report template: " + e.getMessage());
			return;
		}
		writer.write("<ReportTemplateSaveResponse success=\"1\" template-id=\"");
		writeEscaped(writer, (String)rt.getID().getID());
		writer.write("\"/>\n");
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if("ReportTemplateSaveRequest".equals(qName)) {
			m_scope = attributes.getValue("scope");
			// Matching is case-insensitive, so scope="GLOBAL" gives global, while a missing
			// attribute or any other value such as "foo" falls back to silo.
			if (( m_scope != null ) && (m_scope.equalsIgnoreCase(GLOBAL_SCOPE))) {
				m_scope = GLOBAL_SCOPE;
			} else {
				m_scope = SILO_SCOPE;
			}
		} else {
			m_rtImporter.startElement(uri, localName, qName, attributes);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		m_rtImporter.endElement(uri, localName, qName);
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		m_rtImporter.characters(ch, start, length);
	}	
	
}
