package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.model.asset.Fingerprint;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nexpose.assets.AssetService;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;

import java.io.IOException;

/**
 * Rows come from handleOSDetails in the parent class, one for each fingerprint of the asset.
 */
public class DeviceOSDetailsExporter extends OSDetailsExporter {
	/**
	 * This method will output an XML document that details the operating system information of a device. The format
	 * of this document will be specific to the parsing done by the web browser. This is not a standard format.
	 * @param m_writer The writer object that will output the XML.
	 * @param tableId The dynamic table ID
	 * @param devId The device ID which this information relates.
	 * @throws IOException Thrown if unable to write the information.
	 */
	public void export(BufferedFormattedWriter m_writer, String tableId, long devId) throws IOException {
		writePreamble(m_writer, tableId);
		// The asset service is looked up on each call rather than held in a field.
		AssetService assetServ = NexsharedAvoidUsingMeBeanProvider.getAssetService();
		for (Fingerprint fp : assetServ.getAssetOperatingSystems(new AssetID(devId))) {
			handleOSDetails(m_writer, fp);
		}
		// These closing tags must pair with the elements opened by writePreamble.
		m_writer.write("</Data>");
		m_writer.write("</DynTable>");
		m_writer.flush();
	}
}
