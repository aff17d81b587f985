package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.model.asset.File;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nexpose.assets.AssetService;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;

import java.io.IOException;

/**
 * Writes the file list of one asset as a DynTable document. Each row has four cells, in the same
 * order as the Column elements in MetaData.
 */
public class DeviceFilesExporter {
	/**
	 * The asset service object used to retrieve the file information.
	 */
	private AssetService m_assetService = NexsharedAvoidUsingMeBeanProvider.getAssetService();

	public DeviceFilesExporter() throws IOException {
		super();
	}

	/**
	 * This method will output an XML document that provides file information about the device. The format of this
	 * document will be specific to the parsing done by the web browser. This is not a standard format.
	 * @param m_writer The writer object that will output the XML.
	 * @param table_id the dynamic table ID
	 * @param dev_id The device ID which this information relates.
	 * @throws IOException Thrown if unable to write the information.
	 */
	public void export(BufferedFormattedWriter m_writer, String table_id, long dev_id) throws IOException {
		AssetID device = new AssetID(dev_id);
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
		// An asset with no files still yields a complete document with an empty Data element.
		for (File file : m_assetService.getAssetFiles(device)) {
			handleDeviceFile(m_writer, file);
		}
		m_writer.write("</Data>");
		m_writer.write("</DynTable>");
		m_writer.flush();
	}

	/**
	 * This method will output the individual file information as a row in the table.
	 * @param m_writer The writer object that will output the XML.
	 * @param file The file object to output summary information for.
	 */
	public void handleDeviceFile(BufferedFormattedWriter m_writer, File file) {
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
			// through and leaves the document unclosed.
			throw new RuntimeException("Failed to write device file details",e);
		}
	}
}
