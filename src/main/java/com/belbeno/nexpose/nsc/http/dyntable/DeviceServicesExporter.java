package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.model.asset.Endpoint;
import com.belbeno.model.asset.types.EndpointNaturalID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.service.IdentifiableService;
import com.belbeno.nexpose.assets.AssetService;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;

import java.io.IOException;
import java.util.Map;

/**
 * Writes the services of one asset as a nine-column DynTable. Each row must emit exactly nine
 * cells, in Column order.
 */
public class DeviceServicesExporter {
	/**
	 * The asset service object used to retrieve the service information.
	 */
	private AssetService m_assetService = NexsharedAvoidUsingMeBeanProvider.getAssetService();

	public DeviceServicesExporter() throws IOException {
		super();
	}

	/**
	 * This method will output an XML document that details all the service information about a specific device.
	 * The format of this document will be specific to the parsing done by the web browser. This is not a standard
	 * format.
	 * @param m_writer The writer object that will output the XML.
	 * @param table_id The dynamic table ID
	 * @param dev_id The device ID that represents the asset whose service information is to be output.
	 * @throws IOException Thrown if unable to write the information.
	 */
	public void export(BufferedFormattedWriter m_writer, String table_id, long dev_id) throws IOException {
		m_writer.write("<DynTable>");
		m_writer.write("<MetaData cols=\"9\" id=\"");
		m_writer.writeEscaped(table_id);
		m_writer.write("\">");
		m_writer.write("<Column name=\"Service ID\" type=\"number\" hidden=\"true\"/>");
		m_writer.write("<Column name=\"Device ID\" type=\"number\" hidden=\"true\"/>");
		m_writer.write("<Column name=\"Service Name\" type=\"istring\" decorator=\"decorateDeviceService\"/>");
		m_writer.write("<Column name=\"Product\" type=\"istring\"/>");
		m_writer.write("<Column name=\"Port\" type=\"number\"/>");
		m_writer.write("<Column name=\"Proto\" type=\"istring\"/>");
		m_writer.write("<Column name=\"Vulnerabilities\" type=\"number\"/>");
		m_writer.write("<Column name=\"Users\" type=\"number\"/>");
		m_writer.write("<Column name=\"Groups\" type=\"number\"/>");
		m_writer.write("</MetaData>");
		m_writer.write("<Data>");
		// Rows follow the iteration order of the returned map, one per endpoint.
		for (Map.Entry<Endpoint, IdentifiableService> ds : m_assetService.getAssetServices(new AssetID(dev_id)).entrySet()) {
			handleEndpointService(m_writer, ds.getValue(), ds.getKey(), new AssetID(dev_id));
		}
		m_writer.write("</Data>");
		m_writer.write("</DynTable>");
		m_writer.flush();
	}

	/**
	 * This method will output the individual item entry information as a row in the table.
	 * @param m_writer The writer object that will output the XML.
	 * @param ds The Device Service object which represents a service that runs on a device.
	 * @param ep The endpoint the service runs on.
	 * @param id The asset the service belongs to.
	 */
	private void handleEndpointService(BufferedFormattedWriter m_writer, IdentifiableService ds, Endpoint ep,
									   AssetID id) {
		try {
			m_writer.write("<tr><td>");
			// Both IDs are cast to Long before formatting.
			m_writer.write(Long.toString((Long)ds.getID().getID()));
			m_writer.write("</td><td>");
			m_writer.write(Long.toString((Long)id.getID()));
			m_writer.write("</td><td>");
			m_writer.writeEscaped(ds.getName());
			m_writer.write("</td><td>");
			// Product and version share one cell. For example, "OpenSSH" with "7.4" gives "OpenSSH
			// 7.4", a null product with "7.4" gives " 7.4", and both null leave the cell empty.
			if (null != ds.getProduct()) {
				m_writer.writeEscaped(ds.getProduct());
			}
			if (null != ds.getVersion()) {
				m_writer.write(" ");
				m_writer.writeEscaped(ds.getVersion());
			}
			m_writer.write("</td><td>");
			m_writer.write(Integer.toString(ep.getPort()));
			m_writer.write("</td><td>");
			// Any protocol other than TCP or UDP is shown as "unknown".
			switch (ep.getProtocol()) {
				case TCP:
					m_writer.write("TCP");
					break;
				case UDP:
					m_writer.write("UDP");
					break;
				default:
					m_writer.write("unknown");
			}
			m_writer.write("</td><td>");
			// Each of the last three cells makes its own service call for this endpoint. A row
			// therefore costs three extra lookups.
			m_writer.write(Integer.toString(m_assetService.getAssetEndpointServiceVulnerabilityCount(id, (EndpointNaturalID)ep.getID())));
			m_writer.write("</td><td>");
			m_writer.write(Integer.toString(m_assetService.getAssetEndpointUsers(id, (EndpointNaturalID) ep.getID()).size()));
			m_writer.write("</td><td>");
			m_writer.write(Integer.toString(m_assetService.getAssetEndpointUserGroups(id, (EndpointNaturalID) ep.getID()).size()));
			m_writer.write("</td></tr>");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
