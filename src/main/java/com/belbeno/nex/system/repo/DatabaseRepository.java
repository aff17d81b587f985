package com.belbeno.nex.system.repo;

import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.user.IUserIDProvider;
import com.belbeno.nex.system.paging.Page;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nex.system.search.FTSearchCriteria;
import com.belbeno.query.IQueryLoader;
import com.belbeno.spring.jdbc.mapper.column.IColumnMapper;
import com.belbeno.spring.jdbc.query.QueryExecutor;
import com.belbeno.spring.jdbc.query.Variables;
import com.belbeno.spring.jdbc.query.parameters.Parameters;
import com.belbeno.util.StringUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * The base of the repositories that read and write the database: the query executor over the data source,
 * the named queries, and the silo and user of the request.
 *
 * @param <T> The type of the repository, returned by its setters.
 */
public abstract class DatabaseRepository<T extends DatabaseRepository<T>>
{
	/** The name of the variable of a query that takes its sort statement. */
	private static final String SORT_VARIABLE = "sort";

	/** The form of a column that a sort statement may name. */
	private static final String SORT_COLUMN_PATTERN = "[\\w.\"]+";

	/** The name of the parameter that takes the text search query of a free-text search. */
	protected static final String TEXT_SEARCH_PARAMETER = "searchQuery";

	/** Extracts nothing: for statements whose result is not read. */
	protected static final ResultSetExtractor<Void> VOID_EXTRACTOR = rs -> null;

	protected QueryExecutor m_queryExecutor;
	protected IQueryLoader m_queries;
	protected ISiloIDProvider m_siloIDProvider;
	protected IUserIDProvider m_userIDProvider;

	/**
	 * @return This repository.
	 */
	protected abstract T self();

	public T setDataSource(DataSource dataSource)
	{
		m_queryExecutor = new QueryExecutor(dataSource);
		return self();
	}

	/**
	 * @param fetchSize The number of rows that the driver fetches per round trip.
	 */
	protected void setJdbcTemplateFetchSize(int fetchSize)
	{
		((JdbcTemplate)m_queryExecutor.getTemplate().getJdbcOperations()).setFetchSize(fetchSize);
	}

	public T setQueries(IQueryLoader queries)
	{
		m_queries = queries;
		return self();
	}

	public T setSiloIDProvider(ISiloIDProvider siloIDProvider)
	{
		m_siloIDProvider = siloIDProvider;
		return self();
	}

	public T setUserIDProvider(IUserIDProvider userIDProvider)
	{
		m_userIDProvider = userIDProvider;
		return self();
	}

	/**
	 * @param queryName The name of a query.
	 * @return The SQL of the query.
	 * @throws IllegalArgumentException If there is no query of that name.
	 */
	protected String getSQL(String queryName)
	{
		try
		{
			return m_queries.get(queryName).getQuery();
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("No query named " + queryName + ".", e);
		}
	}

	/**
	 * @return The SQL of the query, with each "$(name)" replaced by the value of that variable; a collection
	 *         becomes a comma-separated list.
	 */
	protected String getSQL(String queryName, Variables variables)
	{
		Map<String, Object> values = new LinkedHashMap<>();
		for (Map.Entry<String, Object> variable : variables.entrySet())
		{
			Object value = variable.getValue();
			values.put(variable.getKey(), value instanceof Collection ? StringUtils.toString(((Collection<?>)value).toArray()) : value);
		}
		return StringUtils.expandVariables(getSQL(queryName), values);
	}

	/**
	 * @return The SQL of the query, with "$(sort)" replaced by the sort statement of the page.
	 */
	protected String getSQL(String queryName, PageCriteria pageCriteria, IColumnMapper columnMapper)
	{
		Map<String, String> values = new LinkedHashMap<>();
		values.put(SORT_VARIABLE, constructSortStatement(pageCriteria, columnMapper));
		return StringUtils.expandVariables(getSQL(queryName), values);
	}

	/**
	 * @return The SQL of the query, with "$(sort)" replaced by the sort clause of the pageable's sort.
	 */
	protected String getSQL(String queryName, Pageable pageable, IColumnMapper columnMapper)
	{
		return expandSort(getSQL(queryName), pageable, columnMapper);
	}

	/**
	 * @param columnMapper Maps the sort properties to database columns; without a mapper a property is the
	 *            column.
	 * @return The SQL with "$(sort)" replaced by the pageable's sort clause, such as "ORDER BY name ASC, id DESC";
	 *         by nothing when the pageable is not sorted or none of its properties is mapped.
	 */
	protected String expandSort(String sql, Pageable pageable, IColumnMapper columnMapper)
	{
		StringBuilder sort = new StringBuilder();
		if (pageable != null && pageable.getSort() != null)
		{
			for (Sort.Order order : pageable.getSort())
			{
				String column = columnMapper == null ? order.getProperty() : columnMapper.getColumnMapping(order.getProperty());
				if (column == null || !column.matches(SORT_COLUMN_PATTERN))
					continue;
				sort.append(sort.length() == 0 ? "ORDER BY " : ", ").append(column).append(order.isDescending() ? " DESC" : " ASC");
			}
		}
		Map<String, String> values = new LinkedHashMap<>();
		values.put(SORT_VARIABLE, sort.toString());
		return StringUtils.expandVariables(sql, values);
	}

	/**
	 * Binds the words of a free-text search, as a text search query, to the {@value #TEXT_SEARCH_PARAMETER}
	 * parameter.
	 *
	 * @return The SQL of the query.
	 */
	protected String getSQL(String queryName, FTSearchCriteria searchCriteria, Parameters parameters)
	{
		parameters.set(TEXT_SEARCH_PARAMETER, searchCriteria.toTextSearchQuery());
		return getSQL(queryName);
	}

	/**
	 * @param pageCriteria The page; may be {@code null}.
	 * @param columnMapper Maps the sort column of the page to a database column; without a mapper the sort
	 *            column is the database column.
	 * @return The sort clause of the page, such as "ORDER BY name DESC"; without a sort column, that of its
	 *         column preferences (each column with whether it sorts ascending); empty when the page is not
	 *         sorted or its column is not mapped.
	 */
	protected String constructSortStatement(PageCriteria pageCriteria, IColumnMapper columnMapper)
	{
		if (pageCriteria == null)
			return "";
		if (pageCriteria.getSortColumn() == null || pageCriteria.getSortColumn().isEmpty())
		{
			StringBuilder sort = new StringBuilder();
			for (Iterator<Map.Entry<String, Boolean>> preferences = pageCriteria.getColumnPreferences(); preferences.hasNext();)
			{
				Map.Entry<String, Boolean> preference = preferences.next();
				String column = columnMapper == null ? preference.getKey() : columnMapper.getColumnMapping(preference.getKey());
				if (column != null && column.matches(SORT_COLUMN_PATTERN))
					sort.append(sort.length() == 0 ? "ORDER BY " : ", ").append(column).append(Boolean.FALSE.equals(preference.getValue()) ? " DESC" : " ASC");
			}
			return sort.toString();
		}
		String column = columnMapper == null ? pageCriteria.getSortColumn() : columnMapper.getColumnMapping(pageCriteria.getSortColumn());
		if (column == null || !column.matches(SORT_COLUMN_PATTERN))
			return "";
		return "ORDER BY " + column + (pageCriteria.getSortDirection() == Page.SortDirection.DESC ? " DESC" : " ASC");
	}
}
