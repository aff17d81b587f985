package com.belbeno.nex.domain.search.criteria.metadata;

/**
 * A searchable field that is one of the named constants of its class, where json-lib reads the
 * field as a bean (it refuses an enum): {@link #name()} and each class's {@code values()} act as an
 * enum's.
 */
public abstract class MetaDataConstant implements IMetaData
{
	private final String m_name;
	private final MetaDataType m_type;
	private final CriterionOperator[] m_supportedOperators;

	protected MetaDataConstant(String name, MetaDataType type, CriterionOperator... supportedOperators)
	{
		m_name = name;
		m_type = type;
		m_supportedOperators = supportedOperators;
	}

	/**
	 * @return The name of the constant, which is the field's name.
	 */
	public String name()
	{
		return m_name;
	}

	@Override
	public String getFieldName()
	{
		return m_name;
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

	@Override
	public String toString()
	{
		return m_name;
	}
}
