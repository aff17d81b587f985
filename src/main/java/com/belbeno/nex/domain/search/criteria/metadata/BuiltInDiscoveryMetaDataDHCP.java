package com.belbeno.nex.domain.search.criteria.metadata;

import static com.belbeno.nex.domain.search.criteria.metadata.CriterionOperator.*;
import static com.belbeno.nex.domain.search.criteria.metadata.MetaDataType.*;

/**
 * The fields of a DHCP discovery search.
 */
public enum BuiltInDiscoveryMetaDataDHCP implements IMetaData
{
	MAC_ADDRESS(STRING, IS),
	HOST_NAME(STRING, IS, CONTAINS);

	private final MetaDataType m_type;
	private final CriterionOperator[] m_supportedOperators;

	BuiltInDiscoveryMetaDataDHCP(MetaDataType type, CriterionOperator... supportedOperators)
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
