/*
 * Writes one asset group as a Group XML element to a buffered writer. The ID, name and description
 * go out as attributes, and the description is repeated as a child element. User and device IDs
 * follow as empty child elements, then privilege output when a privilege exporter has been set.
 * The writer is flushed at the end of each export.
 */
package com.belbeno.nexpose.assetgroups;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.asset.group.AssetGroup;
import com.belbeno.nex.domain.asset.group.IdentifiableAssetGroup;
import com.belbeno.nex.nsc.asset.AssetID;

import java.io.IOException;
import java.util.Set;

/**
 * Exports an <AssetGroup/> to an XML file.
 */
public class GroupConfigExporter {

    private GroupPrivilegeExporter m_grpPrivExp = null;

    /*
     * output structure example
     * <Group id="1" name="foo" description="here is some text">
     * <Description>here is some text</Description>
     * <Users> <user id="1"/> <user id="2"/> </Users>
     * <Devices> <device id="24"/></Devices>
     * Privileges
     * 
     * </Group>
     */
    @SuppressWarnings ("boxing")
    public void export (AssetGroup grp, BufferedFormattedWriter out)
        throws IOException {
        out.write ("<Group id=\"");
        // Groups that are not an IdentifiableAssetGroup are written with id -1, giving id="-1".
        out.write (Integer.toString ((grp instanceof IdentifiableAssetGroup) ? ((IdentifiableAssetGroup) grp).getID ().getID () : -1));
        out.write ("\" name=\"");
        out.writeEscaped (grp.getGroupName ());
        out.write ("\" description=\"");
        String desc = grp.getDescription ();
        // A null description leaves the attribute empty, as in description="".
        if (desc != null) {
            out.writeEscaped (desc);
        }
        out.write ("\">\n");

        out.write ("<Description>");
        out.writeEscaped (desc);
        out.write ("</Description>\n");

        out.write ("<Users>\n");
        if (null != grp.getUsers ()) {
            // A null user collection yields an empty Users element. Users are written one after
            // another on the same line, e.g. <user id="1"/><user id="2"/>.
            for (UserID userid : grp.getUsers ()) {
                out.write ("<user id=\"");
                out.write (Integer.toString (userid.getID ()));
                out.write ("\"/>");
            }
        }
        out.write ("</Users>\n");

        out.write ("<Devices>\n");
        if (null != grp.getAssets ()) {
            for (AssetID did : grp.getAssets ()) {
                out.write ("<device id=\"");
                out.write (Long.toString (did.getID ()));
                out.write ("\"/>");
            }
        }
        out.write ("</Devices>\n");

        // The privilege exporter receives only the writer, not the group, so its output depends
        // solely on how it was set up.
        if (m_grpPrivExp != null) {
            m_grpPrivExp.export (out);
        }

        out.write ("</Group>\n");
        out.flush ();
    }

    /**
     * Assigns GroupPrivilegeExporter that will be used in export().
     *
     * @param grpPrivExp GroupPrivilegeExporter.
     */
    public void setGroupPrivilegeExporter (GroupPrivilegeExporter grpPrivExp) {
        m_grpPrivExp = grpPrivExp;
    }
}
