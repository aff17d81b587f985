/*
 * Maps each model HostType to a lowercase JSON token and back, so the API shows host types as
 * strings like "hypervisor" while code keeps the model enum.
 */
package com.belbeno.nexpose.nsc.api.asset;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.belbeno.contracts.Contracts;
import com.belbeno.model.asset.types.HostType;

import java.util.Locale;

/**
 * A host type resource.
 *
 */
public enum HostTypeResource
{
	UNKOWN(HostType.UNKNOWN),
	GUEST(HostType.GUEST),
	HYPERVISOR(HostType.HYPERVISOR),
	PHYSICAL(HostType.PHYSICAL),
	MOBILE(HostType.MOBILE);

	private HostType m_hostType;

	public HostType getHostType()
	{
		return m_hostType;
	}

	@JsonValue
	public String getName()
	{
		// Uses Locale.US so the token does not change with the server's default locale. This value
		// is what Jackson writes and what fromString compares against.
		return name().toLowerCase(Locale.US);
	}

	/**
	 * Get the resource form of a host type.
	 *
	 * @param type The host type.
	 * @return The corresponding resource.
	 */
	public static HostTypeResource fromHostType(HostType type)
	{
		for (final HostTypeResource resource : HostTypeResource.values())
		{
			if (resource.getHostType().equals(type))
				return resource;
		}

		return null;
	}

	@JsonCreator
	public static HostTypeResource fromString(String name)
	{
		// Null input yields null. Otherwise the match ignores case, so "Physical" gives PHYSICAL,
		// and an unknown name also gives null.
		if (name == null)
			return null;
		for (final HostTypeResource resource : HostTypeResource.values())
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

	private HostTypeResource(HostType type)
	{
		m_hostType = Contracts.nonNullValue(type, "host type");
	}
}
