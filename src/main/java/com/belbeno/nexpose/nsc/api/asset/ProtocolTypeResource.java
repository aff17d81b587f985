/*
 * Maps each model ProtocolType to a lowercase JSON token such as "tcp" and back, so the API
 * exchanges protocol names as strings while code uses the model enum.
 */
package com.belbeno.nexpose.nsc.api.asset;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.belbeno.contracts.Contracts;
import com.belbeno.model.asset.types.ProtocolType;

/**
 * A protocol type resource.
 *
 */
public enum ProtocolTypeResource
{
	IP(ProtocolType.IP),
	ICMP(ProtocolType.ICMP),
	IGMP(ProtocolType.IGMP),
	GGP(ProtocolType.GGP),
	TCP(ProtocolType.TCP),
	PUP(ProtocolType.PUP),
	UDP(ProtocolType.UDP),
	IDP(ProtocolType.IDP),
	ESP(ProtocolType.ESP),
	ND(ProtocolType.ND),
	RAW(ProtocolType.RAW);

	private ProtocolType m_protocolType;

	public ProtocolType getProtocolType()
	{
		return m_protocolType;
	}

	@JsonValue
	public String getName()
	{
		return name().toLowerCase();
	}

	/**
	 * Get the resource form of a protocol type.
	 *
	 * @param type The protocol type.
	 * @return The corresponding resource.
	 */
	public static ProtocolTypeResource fromProtocolType(ProtocolType type)
	{
		// Returns null when no constant wraps the given type.
		for (final ProtocolTypeResource resource : ProtocolTypeResource.values())
		{
			if (resource.getProtocolType().equals(type))
				return resource;
		}

		return null;
	}

	@JsonCreator
	public static ProtocolTypeResource fromString(String name)
	{
		// Matches ignoring case, so "UDP" and "udp" both give UDP. A null or unknown name matches
		// no constant, since equalsIgnoreCase is false for null, and the method then returns null.
		for (final ProtocolTypeResource resource : ProtocolTypeResource.values())
		{
			if (resource.getName().equalsIgnoreCase(name))
				return resource;
		}

		return null;
	}

	@Override
	public String toString()
	{
		return getName();
	}

	private ProtocolTypeResource(ProtocolType protocolType)
	{
		m_protocolType = Contracts.nonNullValue(protocolType, "protocolType");
	}
}
