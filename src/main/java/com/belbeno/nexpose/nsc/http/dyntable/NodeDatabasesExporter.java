package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nexpose.assets.AssetService;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;

import java.io.IOException;

/**
 * Writes the database names found on a node as a one-column DynTable.
 */
public class NodeDatabasesExporter {
	/**
	 * This method will take the node ID and return XML details of the databases found on the node.
	 * @param m_writer The writer object used to output the XML document to the web browser.
	 * @param table_id The dynamic table ID
	 * @param nodeID The node whose databases are to be returned.
	 * @throws IOException Thrown if unable to write out document.
	 */
	public void export(BufferedFormattedWriter m_writer, String table_id, long nodeID) throws IOException {
		m_writer.write("<DynTable>");
		m_writer.write("<MetaData cols=\"1\" id=\"");
		m_writer.writeEscaped(table_id);
		m_writer.write("\">");
		m_writer.write("<Column name=\"Database Name\" type=\"istring\"/>");
		m_writer.write("</MetaData>");
		m_writer.write("<Data>");
		AssetService assetServ = NexsharedAvoidUsingMeBeanProvider.getAssetService();
		// One row per name, in the order the service returns them. A node with no databases gives
		// an empty Data element.
		for (String dbName: assetServ.getNodeDatabaseNames(new NodeID(nodeID))) {
			handleNodeDatabase(m_writer, dbName);
		}
		m_writer.write("</Data>");
		m_writer.write("</DynTable>");
		m_writer.flush();
	}

	/**
	 * This method will output a row of the summary details for a specific database name.
	 * @param m_writer The writer to use to output the data.
	 * @param databaseName The database name to provide a row for.
	 */
	private void handleNodeDatabase(BufferedFormattedWriter m_writer, String databaseName) {
		try {
			m_writer.write("<tr><td>");
			m_writer.writeEscaped(databaseName);
			m_writer.write("</td></tr>\n");
		} catch (IOException e) {
			// The IOException is rethrown unchecked, so a failed write stops the export with the
			// document left unclosed.
			throw new RuntimeException("Failed to write device databases",e);
		}
	}
}
