/*
 * Checks for asset groups that lack synopsis data and can repair them. test() asks the asset group
 * service for such groups and records their IDs in a GroupSynopsisResult. fix() hands those
 * recorded IDs back to the service to insert the missing synopses, so test() must run first on the
 * same result. The service setter must also be called before either method, since both use the
 * service without a null check.
 */
package com.belbeno.nexpose.nsc.diag;

import com.belbeno.doc.ListItem;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Text;
import com.belbeno.doc.UnorderedList;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nexpose.assetgroups.IAssetGroupService;
import com.belbeno.nexpose.diagnostics.DiagnosticsException;
import com.belbeno.nexpose.diagnostics.IDiagTest;
import com.belbeno.nexpose.log.LogUtils;

import java.util.Objects;
import java.util.Set;

public class GroupSynopsisConsistencyTest implements IDiagTest<GroupSynopsisResult>
{
    private IAssetGroupService m_assetGroupService;

    public void setAssetGroupService(IAssetGroupService assetGroupService)
    {
        m_assetGroupService = Objects.requireNonNull(assetGroupService, "The asset group service cannot be null.");
    }

    @Override
    public String getDescription()
    {
        return "Asset Group Synopsis Consistency";
    }

    @Override
    public GroupSynopsisResult test() throws DiagnosticsException
    {
        GroupSynopsisResult result = new GroupSynopsisResult(this);

        // do the test here
        Set<AssetGroupID> data = m_assetGroupService.getAssetGroupsWithoutSynopsis();

        // An empty set gives result code 1 with one confirming paragraph; any missing group takes
        // the path below with code 2.
        if (data.size() == 0)
        {
            result.setResult(1);

            Paragraph p = new Paragraph();
            p.addChild(new Text("All asset groups have synopsis data."));
            result.setInfo(p);
            return result;
        }

        UnorderedList ul = new UnorderedList();
        result.setResult(2);

        // Each missing group adds a list entry for display and adds its ID to the result, so fix()
        // later repairs exactly these groups.
        for (AssetGroupID id : data)
        {
            Text text = new Text("Asset group with id " + id + " is missing its synopsis");
            ListItem listItem = new ListItem();
            listItem.addChild(text);
            ul.addChild(listItem);
            result.addAssetGroupID(id);
        }

        // The per-group list is shown only when debug logging is on. Otherwise one count line is
        // shown; three missing groups, for example, give "3 asset groups have missing synopsis.".
        if (LoggerConstants.DEFAULT_LOGGER.isDebugEnabled())
        {
            result.setInfo(ul);
        }
        else
        {
            Paragraph p = new Paragraph();
            p.addChild(new Text(data.size() + " asset groups have missing synopsis."));
            result.setInfo(p);
        }
        return result;
    }

    @Override
    public void fix(GroupSynopsisResult result) throws DiagnosticsException
    {
        LoggerConstants.DEFAULT_LOGGER.info("Starting repair of asset group synopsis.");

        try
        {
            // The start time is passed to LogUtils.withTime for the completion log message.
            long start = System.currentTimeMillis();
            m_assetGroupService.insertAssetGroupSynopsis(result.getAssetGroupIDs());
            LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Finished repair of asset group synopsis.",
                               new String[]{LogUtils.withTime(start)}));
        }
        catch (Throwable err)
        {
            LoggerConstants.DEFAULT_LOGGER.warn("Failed repair of asset group synopsis.", err);
            throw new DiagnosticsException(err);
        }
    }
}
