package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.model.asset.File;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nexpose.assets.AssetService;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;

import java.io.IOException;

/**
 * Writes the files of a node using the same four-column layout as the device file table. Each row
 * emits four cells in Column order.
 */
public class NodeFilesExporter {
	/**
	 * This method will take the node ID and return XML details of the files found on the node.
	 * @param m_writer The writer object used to output the XML document to the web browser.
	 * @param table_id The dynamic table ID
	 * @param nodeID The node whose files are to be returned.
	 * @throws IOException Thrown if unable to write out document.
	 */
	public void export(BufferedFormattedWriter m_writer, String table_id, long nodeID) throws IOException {
		m_writer.write("<DynTable>");
		m_writer.write("<MetaData cols=\"4\" id=\"");
		m_writer.writeEscaped(table_id);
		m_writer.write("\">");
		m_writer.write("<Column name=\"IsDirectory\" type=\"number\" hidden=\"true\"/>");
		m_writer.write("<Column name=\"IsSaved\" type=\"number\" hidden=\"true\"/>");
		m_writer.write("<Column name=\"File Name\" type=\"istring\"/>");
		m_writer.write("<Column name=\"Size\" type=\"number\"/>");
		m_writer.write("</MetaData>");
		m_writer.write("<Data>");
		AssetService assetServ = NexsharedAvoidUsingMeBeanProvider.getAssetService();
		// A node with no files still yields a complete document with an empty Data element.
		for (File file: assetServ.getNodeFiles(new NodeID(nodeID))) {
			handleNodeFile(m_writer, file);
		}
		m_writer.write("</Data>");
		m_writer.write("</DynTable>");
		m_writer.flush();		
	}

	/**
	 * This method will output a row of the summary details for a specific file.
	 * @param m_writer The writer to use to output the data.
	 * @param file The file to provide a row for.
	 */
	private void handleNodeFile(BufferedFormattedWriter m_writer, File file) {
		try {
			// The IsSaved cell is always "0" here. Every row ends with a newline.
			m_writer.write("<tr><td>");
			m_writer.write((file.isDirectory() ? "1": "0"));
			m_writer.write("</td><td>");
			m_writer.write("0");
			m_writer.write("</td><td>");
			m_writer.writeEscaped(file.getName());
			m_writer.write("</td><td>");
			m_writer.write(Long.toString(file.getSize()));
			m_writer.write("</td></tr>\n");
		} catch (IOException e) {
			// The IOException is rethrown unchecked, so a failed write stops the export part way
			// through.
			throw new RuntimeException("Failed to write device file details",e);
		}
	}	
}
