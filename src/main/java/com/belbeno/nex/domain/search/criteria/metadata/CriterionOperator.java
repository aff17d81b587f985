package com.belbeno.nex.domain.search.criteria.metadata;

/**
 * The operators that a criterion of a search applies to a field and its values.
 */
public enum CriterionOperator
{
	IS,
	IS_NOT,
	IN,
	CONTAINS,
	NOT_CONTAINS,
	STARTS_WITH,
	IN_RANGE,
	EARLIER_THAN,
	ON_OR_AFTER,
	WITHIN_THE_LAST
}
