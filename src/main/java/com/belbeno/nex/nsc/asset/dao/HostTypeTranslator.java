package com.belbeno.nex.nsc.asset.dao;

import com.belbeno.model.asset.types.HostType;

/**
 * Translates the host types of assets to the codes under which they are stored.
 */
public final class HostTypeTranslator
{
	private HostTypeTranslator()
	{
	}

	/**
	 * @return The stored code of the host type; that of an unknown host for {@code null}.
	 */
	public static int getCodeFromType(HostType type)
	{
		return (type == null ? HostType.UNKNOWN : type).getId();
	}
}
