package com.belbeno.nex.domain.search.criteria.metadata;

import static com.belbeno.nex.domain.search.criteria.metadata.CriterionOperator.*;
import static com.belbeno.nex.domain.search.criteria.metadata.MetaDataType.*;

/**
 * The fields of mobile devices that an ActiveSync discovery search tests.
 */
public final class BuiltInDiscoveryMetaDataActiveSync extends MetaDataConstant
{
	public static final BuiltInDiscoveryMetaDataActiveSync DEVICE_LAST_SYNC_TIME = new BuiltInDiscoveryMetaDataActiveSync("DEVICE_LAST_SYNC_TIME", DATE, ON_OR_AFTER, EARLIER_THAN, WITHIN_THE_LAST);
	public static final BuiltInDiscoveryMetaDataActiveSync DEVICE_OPERATING_SYSTEM = new BuiltInDiscoveryMetaDataActiveSync("DEVICE_OPERATING_SYSTEM", STRING, IS, CONTAINS);
	public static final BuiltInDiscoveryMetaDataActiveSync DEVICE_USER_DISPLAY_NAME = new BuiltInDiscoveryMetaDataActiveSync("DEVICE_USER_DISPLAY_NAME", STRING, IS, CONTAINS);

	private BuiltInDiscoveryMetaDataActiveSync(String name, MetaDataType type, CriterionOperator... supportedOperators)
	{
		super(name, type, supportedOperators);
	}

	public static BuiltInDiscoveryMetaDataActiveSync[] values()
	{
		return new BuiltInDiscoveryMetaDataActiveSync[] { DEVICE_LAST_SYNC_TIME, DEVICE_OPERATING_SYSTEM, DEVICE_USER_DISPLAY_NAME };
	}
}
