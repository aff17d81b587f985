package com.belbeno.nex.domain.search.criteria;

import com.belbeno.nex.domain.search.criteria.dao.SearchCriteriaRowMapper;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.util.List;

/**
 * Stores search criteria in their JSON form, and finds those of a site.
 */
public class SearchCriteriaRepository extends DatabaseRepository<SearchCriteriaRepository>
{
	@Override
	protected SearchCriteriaRepository self()
	{
		return this;
	}

	/**
	 * @return The ID of the stored criteria.
	 */
	public SearchCriteriaID createSearchCriteria(SearchCriteria searchCriteria)
	{
		return m_queryExecutor.insert(getSQL("q_createSearchCriteria"), Parameters.params().set("searchCriteria", searchCriteria.toString()),
			(rs, rowNum) -> new SearchCriteriaID(rs.getInt(1)));
	}

	/**
	 * @return The stored criteria, or {@code null} when none have the ID.
	 */
	public IdentifiableSearchCriteria getSearchCriteria(SearchCriteriaID searchCriteriaID)
	{
		return first(getSQL("q_getSearchCriteria"), Parameters.params().set("searchCriteriaID", searchCriteriaID.getID()));
	}

	/**
	 * @return The criteria of the dynamic site, or {@code null} when it has none.
	 */
	public IdentifiableSearchCriteria getSearchCriteria(SiteID siteID)
	{
		return first(getSQL("q_getSiteSearchCriteria"), Parameters.params().set("siteID", siteID.getID()));
	}

	/**
	 * @return The ID of the criteria of the site, or {@code null} when it has none.
	 */
	public SearchCriteriaID getSearchCriteriaID(SiteID siteID)
	{
		Integer id = m_queryExecutor.getInteger(getSQL("q_getSiteSearchCriteriaID"), Parameters.params().set("siteID", siteID.getID()));
		return id == null ? null : new SearchCriteriaID(id);
	}

	public void updateSearchCriteria(IdentifiableSearchCriteria searchCriteria)
	{
		updateSearchCriteria(searchCriteria.getID(), searchCriteria);
	}

	/**
	 * Replaces the stored criteria of the ID.
	 */
	public void updateSearchCriteria(SearchCriteriaID searchCriteriaID, SearchCriteria searchCriteria)
	{
		m_queryExecutor.update(getSQL("q_updateSearchCriteria"),
			Parameters.params().set("searchCriteriaID", searchCriteriaID.getID()).set("searchCriteria", searchCriteria.toString()));
	}

	private IdentifiableSearchCriteria first(String sql, Parameters parameters)
	{
		List<SearchCriteria> criteria = m_queryExecutor.query(sql, parameters, new SearchCriteriaRowMapper());
		return criteria.isEmpty() ? null : (IdentifiableSearchCriteria) criteria.get(0);
	}
}
