package com.belbeno.nex.system.repo.query.parameters;

import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.util.Map;

/**
 * Builds the query parameters of a page: its limit and offset, and the keys that select the listing.
 */
public final class PageCriteriaParameterBuilder
{
	private PageCriteriaParameterBuilder()
	{
	}

	/**
	 * A negative start index gives offset 0; a negative page size, or loading all, gives no practical limit.
	 *
	 * @return The parameters of the page.
	 */
	public static Parameters parameters(PageCriteria criteria)
	{
		Parameters parameters = Parameters.params()
				.set(Parameters.LIMIT, criteria.isLoadAll() || criteria.getRowsPerPage() < 0 ? Integer.MAX_VALUE : criteria.getRowsPerPage())
				.set(Parameters.OFFSET, Math.max(criteria.getStartIndex(), 0L));
		for (Map.Entry<String, Object> key : criteria.getKeyMap().entrySet())
			parameters.set(key.getKey(), key.getValue());
		return parameters;
	}
}
