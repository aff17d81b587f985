package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.belbeno.nexpose.nsc.api.legacy.v1_0.APIRequestHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A specialized request handler that processes requests against a particular site.
 *
 */
public abstract class SiteRequestHandler extends APIRequestHandler {

    /**
     * The id of the site this handler is for. This is not required by request types that operate against multiple sites.
     */
    protected int m_siteID = -1;

    /**
     * Request extended information about assets.
     */
    protected boolean m_extended = false;
    /**
	 * Force scheduling of scans even if there is an active blackout schedule
	 */
	protected boolean m_force = false;

    /**
     * Blank or absent attributes leave the current values. The site-id must parse as an int or
     * NumberFormatException is thrown. The flags turn on only for exactly "true" and are never
     * reset here.
     */
    @Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		String siteID = attributes.getValue("site-id");
		if (siteID != null && siteID.trim().length() != 0)
			m_siteID = Integer.parseInt(siteID);

		String extended = attributes.getValue("is_extended");
		if (extended != null && extended.trim().length() != 0)	{
			if (extended.equals("true")) {
				m_extended = true;
			}
		}

		String force = attributes.getValue("force");
        if (force != null && force.trim().length() != 0) {
            if (force.equals("true")) {
                m_force = true;
            }
        }

	}
}
