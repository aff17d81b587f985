package com.belbeno.nex.domain.search.criteria;

import com.belbeno.model.identity.typesafe.TypeSafeIntegerID;

/**
 * The ID of stored search criteria.
 */
public class SearchCriteriaID extends TypeSafeIntegerID
{
	public SearchCriteriaID(Integer id)
	{
		super(id);
	}
}
