package com.belbeno.nex.domain.search.criteria.metadata;

import static com.belbeno.nex.domain.search.criteria.metadata.CriterionOperator.*;
import static com.belbeno.nex.domain.search.criteria.metadata.MetaDataType.*;

/**
 * The fields that the product's own searches test and users are not offered.
 */
public enum BuiltInMetaDataInternal implements IMetaData
{
	DYNAMIC(STRING, IS),
	POLICY_NAME(STRING, IS),
	TAG_FILTER(STRING, IN);

	private final MetaDataType m_type;
	private final CriterionOperator[] m_supportedOperators;

	BuiltInMetaDataInternal(MetaDataType type, CriterionOperator... supportedOperators)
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
