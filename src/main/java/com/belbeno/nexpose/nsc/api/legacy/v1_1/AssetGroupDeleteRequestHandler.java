/*
 * Deletes the asset group named by group-id and replies with an empty success element.
 * startElement accepts only the AssetGroupDeleteRequest root before the base class reads the id.
 * Removal runs first, and any service exception leaves handleRequest before anything is written.
 * As a result, success is reported only after removal returns.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nexpose.assetgroups.IAssetGroupService;
import com.belbeno.nexpose.assetgroups.services.AssetGroupServiceException;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AssetGroupDeleteRequestHandler extends AssetGroupRequestHandler {

    @Override
    protected String getRequestType() {
        return "AssetGroupDelete";
    }

    @Override
    protected void handleRequest(HttpServletRequest req, HttpServletResponse res) throws IOException, SQLException, AssetGroupServiceException {
        IAssetGroupService groupService = NexsharedAvoidUsingMeBeanProvider.getAssetGroupService();
        // If group-id was absent, m_groupID keeps its initial -1 and that id is what gets passed
        // here.
        groupService.removeAssetGroup(new AssetGroupID(m_groupID));

        Writer out = res.getWriter();
        out.write("<AssetGroupDeleteResponse success=\"1\">\n");
        out.write("</AssetGroupDeleteResponse>\n");
    }

    @Override
    public void startElement(String uri, String localName, String qname, Attributes attrs) throws SAXException {

        if (!"AssetGroupDeleteRequest".equals(qname)) {
            throw new SAXException("Expected AssetGroupDeleteRequest, received " + qname);
        }

        super.startElement(uri, localName, qname, attrs);
    }
}
