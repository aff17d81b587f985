package com.belbeno.nex.nsc.asset;

import com.belbeno.model.asset.Asset;
import com.belbeno.model.asset.types.HostName;
import com.belbeno.model.asset.types.IPAddress;
import com.belbeno.model.asset.types.MACAddress;
import com.belbeno.model.asset.types.UniqueID;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What identifies an asset when it is correlated with the stored ones: its ID (none for an incoming
 * asset), IP address, MAC address, first host name, unique IDs and virtual machine ID.
 */
public class CorrelationAttributes
{
	private final AssetID m_id;
	private final IPAddress m_ip;
	private final MACAddress m_mac;
	private final HostName m_hostName;
	private final Set<UniqueID> m_uniqueIDs;
	private final String m_vmID;

	/**
	 * The attributes of an incoming asset.
	 */
	public CorrelationAttributes(Asset asset)
	{
		this(null, asset.getIP(), asset.getMAC(),
			asset.getHostNames() == null || asset.getHostNames().isEmpty() ? null : asset.getHostNames().iterator().next(),
			asset.getUniqueIDs(), null);
	}

	/**
	 * The attributes of a stored asset (or node).
	 *
	 * @param vmID The ID of the virtual machine, or {@code null}.
	 */
	public CorrelationAttributes(AssetID id, IPAddress ip, MACAddress mac, HostName hostName, Set<UniqueID> uniqueIDs, String vmID)
	{
		m_id = id;
		m_ip = ip;
		m_mac = mac;
		m_hostName = hostName;
		m_uniqueIDs = uniqueIDs == null ? Collections.emptySet() : new LinkedHashSet<>(uniqueIDs);
		m_vmID = vmID;
	}

	public AssetID getID()
	{
		return m_id;
	}

	public IPAddress getIP()
	{
		return m_ip;
	}

	public MACAddress getMAC()
	{
		return m_mac;
	}

	public HostName getHostName()
	{
		return m_hostName;
	}

	public Set<UniqueID> getUniqueIDs()
	{
		return m_uniqueIDs;
	}

	public String getVMID()
	{
		return m_vmID;
	}
}
