package com.belbeno.nex.domain.search.criteria.dao;

import com.belbeno.nex.domain.search.criteria.IdentifiableSearchCriteria;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.search.criteria.SearchCriteriaID;
import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Maps a row to stored search criteria, from its "search_criteria_id" and "search_criteria"
 * (JSON) columns; no criteria map to {@code null}.
 */
public class SearchCriteriaRowMapper extends BaseRowMapper<SearchCriteria>
{
	@Override
	protected SearchCriteria processRow(ResultSet rs) throws SQLException
	{
		Integer id = getInt(rs, "search_criteria_id");
		String json = getString(rs, "search_criteria");
		return id == null || json == null ? null : new IdentifiableSearchCriteria(new SearchCriteriaID(id), json);
	}
}
