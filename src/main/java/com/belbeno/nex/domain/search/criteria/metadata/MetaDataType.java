package com.belbeno.nex.domain.search.criteria.metadata;

/**
 * The kinds of value that a searchable field holds.
 */
public enum MetaDataType
{
	STRING,
	NUMBER,
	DATE,
	IP_ADDRESS,
	ENUMERATION
}
