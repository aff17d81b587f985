/*
 * Writes a dynamic table of asset groups as XML: an eleven-column MetaData header, then one row
 * per group. Groups come from a search when criteria are given and from the full list otherwise.
 * Groups that have no synopsis are skipped, because each row reads its asset count, vulnerability
 * counts and risk from the synopsis. For each row the requesting user's privileges on that group
 * set the configure flag, and the asset group service supplies the report count.
 */
package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.asset.group.IdentifiableAssetGroup;
import com.belbeno.nex.domain.privilege.UserPrivilegeRepository;
import com.belbeno.nex.system.rbac.privilege.GroupPrivileges;
import com.belbeno.nex.system.search.FTSearchCriteria;
import com.belbeno.nexpose.assetgroups.IAssetGroupService;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;

import java.io.IOException;
import java.util.Collection;

public class GroupSynopsisExporter {

    /**
     * Both services are taken from the bean provider once, when the exporter is constructed, and
     * are shared by every row.
     */
    private IAssetGroupService m_assetGroupService = NexsharedAvoidUsingMeBeanProvider.getAssetGroupService();
    private UserPrivilegeRepository m_upr = NexsharedAvoidUsingMeBeanProvider.getUserPrivilegeRepository();

    public void export(BufferedFormattedWriter writer, String tableId, FTSearchCriteria searchCriteria) throws IOException {

        writer.write("<DynTable>");
        writer.write("<MetaData cols=\"11\" id=\"");
        writer.writeEscaped(tableId);
        writer.write("\">");
        writer.write("<Column name=\"Group ID\" type=\"number\" hidden=\"true\"/>");
        writer.write("<Column name=\"Group Flag\" type=\"number\" hidden=\"true\"/>");
        writer.write("<Column name=\"IsDynamic\" type=\"number\" hidden=\"true\"/>");
        writer.write("<Column name=\"Group Name\" type=\"istring\" />");
        writer.write("<Column name=\"Group Tag\" type=\"istring\"/>");
        writer.write("<Column name=\"Users\" type=\"number\"/>");
        writer.write("<Column name=\"Scanned Devices\" type=\"number\"/>");
        writer.write("<Column name=\"Reports\" type=\"number\"/>");
        writer.write("<Column name=\"Vulnerabilities\" type=\"number\"/>");
        writer.write("<Column name=\"Risk\" type=\"number\"/>");
        writer.write("<Column name=\"Type\" type=\"number\"/>");
        writer.write("</MetaData>");
        writer.write("<Data>");

        // The requesting user is resolved once and then passed to every row for its privilege
        // lookup.
        UserID userID = NexsharedAvoidUsingMeBeanProvider.getRequestUserProvider().getUser().getID();

        Collection<IdentifiableAssetGroup> assetGroups = searchCriteria != null ?
                m_assetGroupService.getAssetGroups(searchCriteria) : m_assetGroupService.getAssetGroups();

        // The null-synopsis filter must run before the rows are written, since handleGroupSynopsis
        // dereferences the synopsis without a check.
        assetGroups
                .stream()
                .filter(assetGroup -> null != assetGroup.getAssetGroupSynopsis())
                .forEach(assetGroup -> handleGroupSynopsis(assetGroup, userID, writer));

        writer.write("</Data>");
        writer.write("</DynTable>");

        writer.flush();
    }

    /**
     * Writes one row whose cells must follow the same order as the Column elements declared in
     * export.
     */
    public void handleGroupSynopsis(IdentifiableAssetGroup assetGroup, UserID userID, BufferedFormattedWriter writer) {

        GroupPrivileges groupPrivileges = m_upr.getGroupPrivileges(userID, assetGroup.getID());

        try {
            writer.write("\n<tr>");
            writer.write("<td>");
            writer.write(Integer.toString(assetGroup.getID().getID()));
            writer.write("</td><td>");
            // Group Flag is 1 only when the requesting user can configure this group.
            writer.write(groupPrivileges.canConfigureGroup() ? "1" : "0");
            writer.write("</td><td>");
            writer.write(assetGroup.isDynamic() ? "1" : "0"); // if "1" then it means the group is a DynamicAssetGroup
            writer.write("</td><td>");
            writer.writeEscaped(assetGroup.getGroupName());
            writer.write("</td><td>");
            writer.writeEscaped(assetGroup.getDescription() != null ? assetGroup.getDescription() : "");
            writer.write("</td><td>");
            // A null user collection counts as zero users.
            writer.write(Integer.toString(null != assetGroup.getUsers() ? assetGroup.getUsers().size() : 0));
            writer.write("</td><td>");
            writer.write(Integer.toString(assetGroup.getAssetGroupSynopsis().getNumAssets()));
            writer.write("</td><td>");
            writer.write(Integer.toString(m_assetGroupService.getReportCountForGroup(assetGroup.getID())));
            writer.write("</td><td>");
            // The Vulnerabilities cell is the sum of critical, severe and moderate counts; for
            // example 2 critical, 5 severe and 10 moderate are written as 17.
            writer.write(Integer.toString(assetGroup.getAssetGroupSynopsis().getNumCriticalVulnerabilities() +
                    assetGroup.getAssetGroupSynopsis().getNumSevereVulnerabilities() + assetGroup.getAssetGroupSynopsis().getNumModerateVulnerabilities()));
            writer.write("</td><td>");
            // Risk is written in Double.toString form, such as 1234.5.
            writer.write(Double.toString(assetGroup.getAssetGroupSynopsis().getRiskScore()));
            writer.write("</td><td>");
            writer.write(assetGroup.isDynamic() ? "1" : "0"); // if "1" then it means the group is a DynamicAssetGroup
            writer.write("</td></tr>");
        } catch (IOException e) {
            // The IOException is wrapped because this method runs inside the forEach lambda in
            // export, which cannot throw checked exceptions; callers of export therefore see a
            // RuntimeException for a write failure inside a row.
            throw new RuntimeException(e);
        }
    }
}
