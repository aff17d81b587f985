package com.belbeno.nex.domain.search.criteria.metadata;

/**
 * A field that criteria of a search can test: its name, the kind of its values and the operators
 * that apply to it.
 */
public interface IMetaData
{
	String getFieldName();

	MetaDataType getType();

	CriterionOperator[] getSupportedOperators();
}
