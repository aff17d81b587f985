package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.belbeno.nexpose.nsc.api.legacy.v1_0.APIRequestHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Base class for asset group request handlers. Reads the asset group id from the
 * <code>group-id</code> attribute of the request element.
 */
abstract public class AssetGroupRequestHandler extends APIRequestHandler {

    /**
     * Stays -1 when group-id is missing or empty.
     */
    protected int m_groupID = -1;

    @Override
    public void startElement(String uri, String localName, String qname, Attributes attrs) throws SAXException {

        String sVal = attrs.getValue("group-id");
        if (sVal != null && sVal.length() != 0) {
            // A non-numeric value throws NumberFormatException, not SAXException.
            m_groupID = Integer.parseInt(sVal);
        }
    }
}
