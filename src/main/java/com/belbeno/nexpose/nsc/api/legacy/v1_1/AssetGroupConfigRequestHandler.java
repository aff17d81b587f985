/*
 * Answers an AssetGroupConfig request with one group's details as XML. startElement accepts only
 * the AssetGroupConfigRequest root, then lets the base class read group-id into m_groupID.
 * handleRequest loads the group, then writes its attributes, a device entry per asset and its
 * tags, in that order. An unnamed group and a privilege failure both produce the same
 * invalid-groupID error.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.google.common.base.Strings;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.domain.asset.group.AssetGroup;
import com.belbeno.nex.domain.asset.group.IdentifiableAssetGroup;
import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.domain.tag.Tag;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.system.rbac.privilege.PrivilegeException;
import com.belbeno.nexpose.assetgroups.IAssetGroupService;
import com.belbeno.nexpose.assets.Asset;
import com.belbeno.nexpose.assets.AssetServiceException;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.site.Site;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.CollectionUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AssetGroupConfigRequestHandler extends AssetGroupRequestHandler {

    @Override
    protected String getRequestType() {
        return "AssetGroupConfig";
    }

    @Override
    protected void handleRequest(HttpServletRequest req, HttpServletResponse res) throws IOException, AssetServiceException {
        IAssetGroupService groupService = NexsharedAvoidUsingMeBeanProvider.getAssetGroupService();
        try {
            IdentifiableAssetGroup g = groupService.getAssetGroup(new AssetGroupID(m_groupID), true);
            // A group without a name is treated as not existing.
            if (g.getGroupName() == null) {
                reportError(res, "AssetGroupConfigResponse", "Invalid groupID: " + m_groupID);
                return;
            }

            Writer out = res.getWriter();
            out.write("<AssetGroupConfigResponse success=\"1\">\n");
            // The id attribute is left open on purpose: handleGroupSynopsis starts by closing it,
            // giving for example <AssetGroup id="5" name="Web" riskscore="12.0">.
            out.write("<AssetGroup id=\"");
            out.write(Integer.toString(m_groupID));
            handleGroupSynopsis(g, out);
            out.write("<Devices>\n");
            // The group's asset ids are resolved into full Asset objects before being written.
            Collection<Asset> devices = NexsharedAvoidUsingMeBeanProvider.getAssetService().getAssets(g.getAssets());
            handleDeviceSynopsis(devices, out);
            out.write("</Devices>\n");
            handleTags(groupService.getTags(g.getID()), out);
            out.write("</AssetGroup>\n");
            out.write("</AssetGroupConfigResponse>\n");
            out.flush();
        } catch (PrivilegeException pe) {
            reportError(res, "AssetGroupConfigResponse", "Invalid groupID: " + m_groupID);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qname, Attributes attrs) throws SAXException {
        
        // Only this root element is accepted; the group-id attribute is parsed by the base class
        // afterwards.
        if (!"AssetGroupConfigRequest".equals(qname)) {
            throw new SAXException("Expected AssetGroupConfigRequest, received " + qname);
        }

        super.startElement(uri, localName, qname, attrs);
    }

    /**
     * Writes the rest of an open start tag, so it must follow an unterminated attribute value. The
     * description is written only when non-null. A write failure is logged and swallowed, leaving
     * a partial tag.
     */
    public void handleGroupSynopsis(AssetGroup g, Writer out) {
        try {
            out.write("\" name=\"");
            writeEscaped(out, g.getGroupName());
            if (g.getDescription() != null) {
                out.write("\" description=\"");
                writeEscaped(out, g.getDescription());
            }

            out.write("\" riskscore=\"");
            out.write(Double.toString(g.getAssetGroupSynopsis().getRiskScore()));
            out.write("\">\n");
        } catch (IOException ioe) {
            LoggerConstants.DEFAULT_LOGGER.warn("Failed to write group details to request context.", ioe);
        }
    }

    public void handleDeviceSynopsis(Collection<Asset> devices, Writer out) {
        // A write failure is logged per device and the loop goes on, so one failure cuts short
        // only that entry.
        for (Asset device : devices) {
            try {
                out.write("<device id=\"");
                out.write(Long.toString(((Long)device.getID().getID()).longValue()));

                out.write("\" site-id=\"");
                // Devices without sites report site-id "0"; otherwise the first site's id is used.
                out.write(device.getSites().isEmpty() ? "0" : ((Site)device.getSites().get(0)).getID().toString());

                out.write("\" address=\"");
                String ip = device.getAssetIP();
                // A null or empty address and a null risk factor both become empty attribute
                // values.
                if (!Strings.isNullOrEmpty(ip)) {
                    out.write(ip);
                }

                out.write("\" riskfactor=\"");
                out.write(device.getRiskFactor() != null ? device.getRiskFactor().toString() : "");
                
                out.write("\" riskscore=\"");
                out.write(Float.toString(device.getRiskScore()));
                out.write("\">\n");

                out.write("</device>\n");
            } catch (IOException ioe) {
                LoggerConstants.ACCESS_LOGGER.warn("Failed to write device details to request context.", ioe);
            }
        }
    }
    
    /**
     * Unlike the other writers here, IOException propagates to the caller. Null or empty tag
     * collections write nothing, not even an empty Tags element.
     */
    public void handleTags(Collection<IdentifiableTag> tags, Writer out) throws java.io.IOException {
        if (CollectionUtils.isEmpty(tags)) {
            return;
        }

        out.write("<Tags>");
        for (IdentifiableTag tag : tags) {
            out.write("<Tag id=\"");
            writeEscaped(out, tag.getID().toString());
            out.write("\" name=\"");
            writeEscaped(out, tag.getName());
            out.write("\" type=\"");
            String type = tag.getType();
            writeEscaped(out, type);
            out.write("\">");

            // A param is written for each valid attribute name whose value is non-null, in the
            // order of Tag.VALID_ATTRIBUTES.
            for (String attrName : Tag.VALID_ATTRIBUTES) {
                // The risk modifier attribute is only written for criticality tags.
                if ( !type.equalsIgnoreCase("CRITICALITY") && attrName.equals("RISK_MODIFIER"))
                    continue;

                String attrValue = tag.getAttribute(attrName);
                if (null != attrValue) {
                    out.write("<param name=\"");
                    writeEscaped(out, attrName);
                    out.write("\" value=\"");
                    writeEscaped(out, attrValue);
                    out.write("\"/>");
                }
            }

            out.write("</Tag>");
        }
        out.write("</Tags>");
        out.flush();
    }
    
}
