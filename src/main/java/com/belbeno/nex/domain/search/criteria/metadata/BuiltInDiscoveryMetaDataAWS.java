package com.belbeno.nex.domain.search.criteria.metadata;

import static com.belbeno.nex.domain.search.criteria.metadata.CriterionOperator.*;
import static com.belbeno.nex.domain.search.criteria.metadata.MetaDataType.*;

/**
 * The fields of AWS instances that a dynamic discovery search tests.
 */
public final class BuiltInDiscoveryMetaDataAWS extends MetaDataConstant
{
	public static final BuiltInDiscoveryMetaDataAWS INSTANCE_STATE = new BuiltInDiscoveryMetaDataAWS("INSTANCE_STATE", ENUMERATION, IN);
	public static final BuiltInDiscoveryMetaDataAWS INSTANCE_TYPE = new BuiltInDiscoveryMetaDataAWS("INSTANCE_TYPE", ENUMERATION, IN);
	public static final BuiltInDiscoveryMetaDataAWS REGION = new BuiltInDiscoveryMetaDataAWS("REGION", ENUMERATION, IN);

	private BuiltInDiscoveryMetaDataAWS(String name, MetaDataType type, CriterionOperator... supportedOperators)
	{
		super(name, type, supportedOperators);
	}

	public static BuiltInDiscoveryMetaDataAWS[] values()
	{
		return new BuiltInDiscoveryMetaDataAWS[] { INSTANCE_STATE, INSTANCE_TYPE, REGION };
	}
}
