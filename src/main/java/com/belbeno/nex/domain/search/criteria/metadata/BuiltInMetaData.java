package com.belbeno.nex.domain.search.criteria.metadata;

import static com.belbeno.nex.domain.search.criteria.metadata.CriterionOperator.*;
import static com.belbeno.nex.domain.search.criteria.metadata.MetaDataType.*;

/**
 * The fields of assets that a user's asset search tests.
 */
public enum BuiltInMetaData implements IMetaData
{
	ASSET(STRING, IS, IS_NOT, CONTAINS),
	HOST_TYPE(ENUMERATION, IN),
	IP_ADDRESS_TYPE(ENUMERATION, IN),
	IP_ALT_ADDRESS_TYPE(ENUMERATION, IN),
	IP_RANGE(IP_ADDRESS, IS, IN_RANGE),
	OS(STRING, IS, CONTAINS),
	PCI_COMPLIANCE_STATUS(ENUMERATION, IS),
	RISK_SCORE(NUMBER, IS, IN_RANGE),
	SCAN_DATE(DATE, ON_OR_AFTER, EARLIER_THAN, WITHIN_THE_LAST),
	SITE_NAME(ENUMERATION, IN),
	TAG(STRING, IS, IS_NOT, CONTAINS),
	TAG_CRITICALITY(STRING, IS, IS_NOT, IN),
	TAG_LOCATION(STRING, IS, IS_NOT, CONTAINS),
	TAG_OWNER(STRING, IS, IS_NOT, CONTAINS),
	CVSS_ACCESS_COMPLEXITY(ENUMERATION, IS, IS_NOT),
	CVSS_ACCESS_VECTOR(ENUMERATION, IS, IS_NOT),
	CVSS_AUTHENTICATION_REQUIRED(ENUMERATION, IS, IS_NOT),
	CVSS_AVAILABILITY_IMPACT(ENUMERATION, IS, IS_NOT),
	CVSS_CONFIDENTIALITY_IMPACT(ENUMERATION, IS, IS_NOT),
	CVSS_INTEGRITY_IMPACT(ENUMERATION, IS, IS_NOT),
	VASSET_CLUSTER(STRING, IS, IS_NOT, CONTAINS),
	VASSET_DATACENTER(STRING, IS, IS_NOT),
	VASSET_HOST_NAME(STRING, IS, IS_NOT, CONTAINS),
	VASSET_POWER_STATE(ENUMERATION, IN),
	VASSET_RESOURCE_POOL_PATH(STRING, CONTAINS),
	VULNERABILITY_EXPOSURES(ENUMERATION, IN),
	VULNERABILITY_VALIDATED_STATUS(ENUMERATION, IN);

	private final MetaDataType m_type;
	private final CriterionOperator[] m_supportedOperators;

	BuiltInMetaData(MetaDataType type, CriterionOperator... supportedOperators)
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
