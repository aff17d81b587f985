package com.belbeno.nex.domain.search.criteria.metadata;

import static com.belbeno.nex.domain.search.criteria.metadata.CriterionOperator.*;
import static com.belbeno.nex.domain.search.criteria.metadata.MetaDataType.*;

/**
 * The fields of mobile devices that an ActiveSync discovery search tests.
 */
public enum BuiltInDiscoveryMetaDataActiveSync implements IMetaData
{
	DEVICE_LAST_SYNC_TIME(DATE, ON_OR_AFTER, EARLIER_THAN, WITHIN_THE_LAST),
	DEVICE_OPERATING_SYSTEM(STRING, IS, CONTAINS),
	DEVICE_USER_DISPLAY_NAME(STRING, IS, CONTAINS);

	private final MetaDataType m_type;
	private final CriterionOperator[] m_supportedOperators;

	BuiltInDiscoveryMetaDataActiveSync(MetaDataType type, CriterionOperator... supportedOperators)
	{
		m_type = type;
		m_supportedOperators = supportedOperators;
	}

	@Override
	public String getFieldName()
	{
		return name();
	}

	@Override
	public MetaDataType getType()
	{
		return m_type;
	}

	@Override
	public CriterionOperator[] getSupportedOperators()
	{
		return m_supportedOperators.clone();
	}
}
