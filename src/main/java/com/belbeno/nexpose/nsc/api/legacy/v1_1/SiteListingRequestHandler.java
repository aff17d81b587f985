package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.datastore.IDataStoreContext;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.http.RequestHandlerContext;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.service.SiteServiceException;
import com.belbeno.xml.XmlTreeWalker;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Lists every site as a SiteSummary element with its risk figures.
 */
public class SiteListingRequestHandler extends SiteRequestHandler {

    @Override
	protected String getRequestType() {
        return "SiteListing";
	}

	@Override
	protected void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException,
            SQLException, DataStoreException, SiteServiceException {
		Writer writer = response.getWriter();
		// The context carries the response into handleSiteSynopsis, which writes through the same
		// writer.
		RequestHandlerContext context = new RequestHandlerContext("site_listing", request, response);

		writer.write("<SiteListingResponse success=\"1\">\n");

		Collection<Site> sites = NexsharedAvoidUsingMeBeanProvider.getSiteService().getSites();
		for (Site site : sites)
			handleSiteSynopsis(context, site);
		writer.write("</SiteListingResponse>\n");
	}

	private void handleSiteSynopsis(IDataStoreContext context, Site site) {
		// The cast relies on the caller passing a RequestHandlerContext, as handleRequest does.
		RequestHandlerContext hctx = (RequestHandlerContext) context;
		try {
			final Writer writer = hctx.getResponse().getWriter();
			writer.write("<SiteSummary id=\"");
			writer.write(Integer.toString(site.getID().getID()));
			writer.write("\" name=\"");
			// Name and description are free text inside attribute values, so they are
			// entity-escaped.
			writer.write(XmlTreeWalker.convertToXmlEntities(site.getName()));
			// The description attribute is left out entirely when the tag is null.
			if (null != site.getTag()) {
				writer.write("\" description=\"");
				writer.write(XmlTreeWalker.convertToXmlEntities(site.getTag()));
			}
			writer.write("\" riskfactor=\"");
			writer.write(Float.toString(site.getRiskFactor().floatValue()));
			writer.write("\" riskscore=\"");
			// The risk score is narrowed to float before printing.
			writer.write(Float.toString((float) site.getRiskScore()));
			writer.write("\"/>\n");
		} catch (IOException e) {
			LoggerConstants.DEFAULT_LOGGER.warn("Problem writing SiteSummary to request context.", e);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Only the root element is accepted; any other element name fails the parse.
		if (!"SiteListingRequest".equals(qName))
			throw new SAXException("Expected SiteListingRequest, received " + qName + '.');
		super.startElement(uri, localName, qName, attributes);
	}
}
