package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.model.asset.User;
import com.belbeno.model.asset.UserGroup;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nexpose.assets.AssetService;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;

import java.io.IOException;

/**
 * Writes the groups and users of one asset in a single two-column table. The hidden IsGroup cell
 * tells the two kinds of row apart.
 */
public class DeviceUserGroupsExporter {
	/**
	 * The asset service object used to retrieve the user group information.
	 */
	private AssetService m_assetService = NexsharedAvoidUsingMeBeanProvider.getAssetService();

	/**
	 * This method will output an XML document that provides user group information about the device. The format of
	 * this document will be specific to the parsing done by the web browser. This is not a standard format.
	 * @param m_writer The writer object that will output the XML.
	 * @param table_id The dynamic table ID
	 * @param dev_id The device ID which this information relates.
	 * @throws IOException Thrown if unable to write the information.
	 */
	public void export(BufferedFormattedWriter m_writer, String table_id, long dev_id) throws IOException {
		AssetID device = new AssetID(dev_id);
		m_writer.write("<DynTable>");
		m_writer.write("<MetaData cols=\"2\" id=\"");
		m_writer.writeEscaped(table_id);
		m_writer.write("\">");
		m_writer.write("<Column name=\"IsGroup\" type=\"number\" hidden=\"true\"/>");
		m_writer.write("<Column name=\"Name\" type=\"istring\" decorator=\"decorateUser\"/>");
		m_writer.write("</MetaData>");
		m_writer.write("<Data>");
		// All groups are written before any user, so group rows come first in the Data element.
		for (UserGroup group : m_assetService.getUserGroups(device)) {
			handleDeviceGroup(m_writer, group);
		}
		for (User user : m_assetService.getUsers(device)) {
			handleDeviceUser(m_writer, user);
		}
		m_writer.write("</Data>");
		m_writer.write("</DynTable>");
		m_writer.flush();
	}

	/**
	 * This method will output the individual user information as a row in the table.
	 * @param m_writer The writer object that will output the XML.
	 * @param user The user to output as a row in the table.
	 */
	private void handleDeviceUser(BufferedFormattedWriter m_writer, User user) {
		try {
			m_writer.write("<tr><td>");
			// "0" in IsGroup marks a user row.
			m_writer.write("0");
			m_writer.write("</td><td>");
			m_writer.writeEscaped(user.getName());
			m_writer.write("</td></tr>\n");
		} catch (IOException e) {
			throw new RuntimeException("Failed to write device users",e);
		}

	}

	/**
	 * This method will output the individual user group information as a row in the table.
	 * @param m_writer The writer object that will output the XML.
	 * @param group The group to output as a row in the table.
	 */
	private void handleDeviceGroup(BufferedFormattedWriter m_writer, UserGroup group) {
		try {
			m_writer.write("<tr><td>");
			// "1" in IsGroup marks a group row.
			m_writer.write("1");
			m_writer.write("</td><td>");
			m_writer.writeEscaped(group.getName());
			m_writer.write("</td></tr>\n");
		} catch (IOException e) {
			throw new RuntimeException("Failed to write device groups",e);
		}
	}

}
