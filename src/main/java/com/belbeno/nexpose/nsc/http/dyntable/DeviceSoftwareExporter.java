package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.software.IdentifiableSoftware;
import com.belbeno.nexpose.assets.AssetService;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;

import java.io.IOException;

/**
 * Writes the software of one asset as a three-column DynTable. The first column is the hidden
 * software ID.
 */
public class DeviceSoftwareExporter {
	/**
	 * The asset service object used to retrieve the software information.
	 */
	private AssetService m_assetService = NexsharedAvoidUsingMeBeanProvider.getAssetService();

	public DeviceSoftwareExporter() throws IOException {
		super();
	}

	/**
	 * This method will output an XML document that provides software information about the device. The format of this
	 * document will be specific to the parsing done by the web browser. This is not a standard format.
	 * @param m_writer The writer object that will output the XML.
	 * @param table_id the dynamic table ID
	 * @param dev_id The device ID which this information relates.
	 * @throws IOException Thrown if unable to write the information.
	 */
	public void export(BufferedFormattedWriter m_writer, String table_id, long dev_id) throws IOException {
		m_writer.write("<DynTable>");
		m_writer.write("<MetaData cols=\"3\" id=\"");
		m_writer.writeEscaped(table_id);
		m_writer.write("\">");
		m_writer.write("<Column name=\"Software ID\" type=\"number\" hidden=\"true\"/>");
		m_writer.write("<Column name=\"Software\" type=\"istring\"/>");
		m_writer.write("<Column name=\"CPE\" type=\"istring\"/>");
		m_writer.write("</MetaData>");
		m_writer.write("<Data>");
		for (IdentifiableSoftware software : m_assetService.getSoftware(new AssetID(dev_id))) {
			handleSoftwareDetails(m_writer, software);
		}
		m_writer.write("</Data>");
		m_writer.write("</DynTable>");
		m_writer.flush();
	}

	/**
	 * This method will output the asset software object information as a row in the table.
	 * @param m_writer The writer object that will output the XML.
	 * @param software The asset software object to write out.
	 */
	public void handleSoftwareDetails(BufferedFormattedWriter m_writer, IdentifiableSoftware software) {
		try {
			// Builds the display name. "Apache" with "2.4" gives "Apache 2.4", a null product with
			// "2.4" gives "2.4", and both null give "Unspecified".
			String str = software.getProduct();
			if (software.getProduct() != null) {
				if (software.getVersion() != null) {
					str += " " + software.getVersion();
				}
			} else {
				if (software.getVersion() != null) {
					str = software.getVersion();
				} else {
					str = "Unspecified";
				}
			}
			m_writer.write("<tr><td>");
			m_writer.write(Long.toString((Long)software.getID().getID()));
			m_writer.write("</td><td>");
			m_writer.writeEscaped(str);
			m_writer.write("</td><td>");
			// When the software has no CPE name, the CPE cell is left empty rather than skipped,
			// which keeps the cell count at three.
			String cpeName = NexsharedAvoidUsingMeBeanProvider.getCPEService().getCPEName(software.getID());
			m_writer.writeEscaped((null != cpeName) ? cpeName : "");
			m_writer.write("</td></tr>");
		} catch (IOException e) {
			// The IOException is rethrown unchecked, so a failed write stops the export with the
			// document left unclosed.
			throw new RuntimeException("Failed to write software summary", e);
		}
	}
}
