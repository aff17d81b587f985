package com.belbeno.nex.domain.search.criteria.metadata;

import static com.belbeno.nex.domain.search.criteria.metadata.CriterionOperator.*;
import static com.belbeno.nex.domain.search.criteria.metadata.MetaDataType.*;

/**
 * The fields of AWS instances that a dynamic discovery search tests.
 */
public enum BuiltInDiscoveryMetaDataAWS implements IMetaData
{
	INSTANCE_STATE(ENUMERATION, IN),
	INSTANCE_TYPE(ENUMERATION, IN),
	REGION(ENUMERATION, IN);

	private final MetaDataType m_type;
	private final CriterionOperator[] m_supportedOperators;

	BuiltInDiscoveryMetaDataAWS(MetaDataType type, CriterionOperator... supportedOperators)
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
