package com.belbeno.nex.domain.search.criteria.metadata;

import static com.belbeno.nex.domain.search.criteria.metadata.CriterionOperator.*;
import static com.belbeno.nex.domain.search.criteria.metadata.MetaDataType.*;

/**
 * The fields of virtual machines that a dynamic (vSphere) discovery search tests.
 */
public enum BuiltInDiscoveryMetaData implements IMetaData
{
	DISCOVERY_CONFIG(ENUMERATION, IN),
	POWER_STATE(ENUMERATION, IN);

	private final MetaDataType m_type;
	private final CriterionOperator[] m_supportedOperators;

	BuiltInDiscoveryMetaData(MetaDataType type, CriterionOperator... supportedOperators)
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
