package com.belbeno.nex.domain.search.criteria.metadata;

import static com.belbeno.nex.domain.search.criteria.metadata.CriterionOperator.*;
import static com.belbeno.nex.domain.search.criteria.metadata.MetaDataType.*;

/**
 * The fields of virtual machines that a dynamic (vSphere) discovery search tests.
 */
public final class BuiltInDiscoveryMetaData extends MetaDataConstant
{
	public static final BuiltInDiscoveryMetaData DISCOVERY_CONFIG = new BuiltInDiscoveryMetaData("DISCOVERY_CONFIG", ENUMERATION, IN);
	public static final BuiltInDiscoveryMetaData POWER_STATE = new BuiltInDiscoveryMetaData("POWER_STATE", ENUMERATION, IN);

	private BuiltInDiscoveryMetaData(String name, MetaDataType type, CriterionOperator... supportedOperators)
	{
		super(name, type, supportedOperators);
	}

	public static BuiltInDiscoveryMetaData[] values()
	{
		return new BuiltInDiscoveryMetaData[] { DISCOVERY_CONFIG, POWER_STATE };
	}
}
