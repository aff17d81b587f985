package com.belbeno.nex.domain.search.criteria;

import com.belbeno.model.identity.IIdentifiable;

/**
 * Stored search criteria, with their ID.
 */
public class IdentifiableSearchCriteria extends SearchCriteria implements IIdentifiable<SearchCriteriaID>
{
	private final SearchCriteriaID m_id;

	public IdentifiableSearchCriteria(SearchCriteriaID id, SearchCriteria searchCriteria)
	{
		super(searchCriteria);
		m_id = id;
	}

	public IdentifiableSearchCriteria(SearchCriteriaID id, String json)
	{
		super(json);
		m_id = id;
	}

	@Override
	public SearchCriteriaID getID()
	{
		return m_id;
	}
}
