/*
 * Writes one GroupPrivileges XML element holding the group id and the view and configure
 * privileges as "1" or "0" flags; a null GroupPrivileges writes nothing.
 */
package com.belbeno.nexpose.assetgroups;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nex.system.rbac.privilege.GroupPrivileges;
import com.belbeno.nex.system.rbac.privilege.Privilege;

import java.io.IOException;

/**
 * Export just the "privileges" part of a asset group
 */
public class GroupPrivilegeExporter {
	private GroupPrivileges m_gp = null; 
	
	public GroupPrivilegeExporter(GroupPrivileges gp){
		m_gp = gp;
	}
	
	public void export(BufferedFormattedWriter bfw) throws IOException {
		
		if(m_gp != null) {
			bfw.write("<GroupPrivileges gid=\"");
			bfw.write(Integer.toString(m_gp.getID()));
			
			bfw.write("\" viewAssets=\"");
			// For example, a group 7 with view only gives gid="7" viewAssets="1"
			// configureAssets="0".
			bfw.write(m_gp.hasPrivilege(Privilege.GROUP_VIEW)  ? "1" : "0" );
			
			bfw.write("\" configureAssets=\"");
			bfw.write(m_gp.hasPrivilege(Privilege.GROUP_CONFIGURE) ? "1" : "0");
			bfw.write("\">\n");
			

			bfw.write("</GroupPrivileges>\n");
		}
	}
}
