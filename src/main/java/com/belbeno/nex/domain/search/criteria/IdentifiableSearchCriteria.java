package com.belbeno.nex.domain.search.criteria;

/**
 * Stored search criteria, with their ID.
 */
public class IdentifiableSearchCriteria extends SearchCriteria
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

	public SearchCriteriaID getID()
	{
		return m_id;
	}
}
