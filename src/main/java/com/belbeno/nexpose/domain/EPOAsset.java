package com.belbeno.nexpose.domain;

import java.util.Objects;

/**
 * This class represents an Asset(Computer/Node) that is managed by EPO.
 */
public class EPOAsset {

	/** Epo asset Node ID. */
	private final int m_nodeID;

	/** Epo asset ip address. */
	private final String m_ipaddress;

	/** Epo asset Hostname. */
	private final String m_hostname;

	/** Epo asset tenant id. */
	private final int m_tenantID;
	/** Epo asset Agent GUID. */
	private final String m_agentGUID;

	/** Epo asset Mac Address. */
	private final String m_macAddress;

	/** Epo asset imported time stamp. */
	private final long m_lastUpdatedTimeStamp;

	/**
	 * Constructor to Initialize Asset.
	 * 
	 * @param nodeID
	 *            nodeID
	 * @param ipaddress
	 *            ipaddress
	 * @param hostname
	 *            hostname
	 * @param tenantID
	 *            tenantID
	 * @param agentGUID
	 *            agentGUID
	 * @param macAddress
	 *            macAddress
	 * @param lastUpdatedTimeStamp
	 *            timestamp of asset data imported.
	 */
	public EPOAsset(final int nodeID, final String ipaddress, final String hostname, final int tenantID,
			final String agentGUID, final String macAddress, final long lastUpdatedTimeStamp) {
		// Instances are immutable, and every string field is checked once here. Passing null for
		// IP, hostname, agent GUID or MAC throws NullPointerException with the matching message.
		// Node id, tenant id and the timestamp are stored unchecked, so zero or negative values
		// are accepted.
		super();
		m_nodeID = nodeID;
		m_tenantID = tenantID;
		m_ipaddress = Objects.requireNonNull(ipaddress, "IP Address cannot be null");
		m_hostname = Objects.requireNonNull(hostname, "Hostname of computer cannot be null");
		m_agentGUID = Objects.requireNonNull(agentGUID, "Agent GUID associated with computer cannot be null");
		m_macAddress = Objects.requireNonNull(macAddress, "Mac Address cannot be null");
		m_lastUpdatedTimeStamp = lastUpdatedTimeStamp;
	}

	public int getNodeID() {
		return m_nodeID;
	}

	public String getIpaddress() {
		return m_ipaddress;
	}

	public String getHostname() {
		return m_hostname;
	}

	public int getTenantID() {
		return m_tenantID;
	}

	public String getAgentGUID() {
		return m_agentGUID;
	}

	public String getMacAddress() {
		return m_macAddress;
	}

	public long getLastUpdatedTimeStamp() {
		return m_lastUpdatedTimeStamp;
	}

}
