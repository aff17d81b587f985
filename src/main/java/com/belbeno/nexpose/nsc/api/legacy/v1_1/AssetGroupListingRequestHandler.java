/*
 * Lists every asset group as self-closing AssetGroupSummary elements inside one success response.
 * startElement accepts only the AssetGroupListingRequest root. The group-id read by the base class
 * is not used here.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.domain.asset.group.IdentifiableAssetGroup;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AssetGroupListingRequestHandler extends AssetGroupRequestHandler {

    @Override
    protected String getRequestType() {
        return "AssetGroupListing";
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void handleRequest(HttpServletRequest req, HttpServletResponse res) throws IOException {
        Writer out = res.getWriter();
        out.write("<AssetGroupListingResponse success=\"1\">\n");

        // The service result is cast through a raw Collection so it can be iterated as
        // IdentifiableAssetGroup.
        Collection<IdentifiableAssetGroup> groups = (Collection<IdentifiableAssetGroup>) (Collection) NexsharedAvoidUsingMeBeanProvider.getAssetGroupService().getAssetGroups();
        for (IdentifiableAssetGroup g : groups) {
            // Each summary handles its own write errors, so one failed group does not stop the
            // listing.
            handleGroupSynopsis(g, out);
        }
        out.write("</AssetGroupListingResponse>\n");
    }

    @Override
    public void startElement(String uri, String localName, String qname, Attributes attrs) throws SAXException {

        if (!"AssetGroupListingRequest".equals(qname)) {
            throw new SAXException("Expected AssetGroupListingRequest, received " + qname);
        }

        super.startElement(uri, localName, qname, attrs);
    }

    /**
     * Writes a complete element, for example <AssetGroupSummary id="3" name="Web" riskscore="4.5"
     * dynamic="0"/>. The description attribute is present only when non-null, and dynamic is
     * written as "1" or "0". An IOException is logged, leaving a partial element.
     */
    public void handleGroupSynopsis(IdentifiableAssetGroup g, Writer out) {
        try {
            out.write("<AssetGroupSummary id=\"");
            out.write(Integer.toString(g.getID().getID().intValue()));
            out.write("\" name=\"");
            writeEscaped(out, g.getGroupName());
            if (g.getDescription() != null) {
                out.write("\" description=\"");
                writeEscaped(out, g.getDescription());
            }
            out.write("\" riskscore=\"");
            out.write(Double.toString(g.getAssetGroupSynopsis().getRiskScore()));
            out.write("\" dynamic=\"");
            out.write(g.isDynamic() ? "1" : "0");
            out.write("\"/>\n");
        } catch (IOException ioe) {
            LoggerConstants.DEFAULT_LOGGER.warn("Failed to write AssetGroupSummary to request context.", ioe);
        }
    }
}
