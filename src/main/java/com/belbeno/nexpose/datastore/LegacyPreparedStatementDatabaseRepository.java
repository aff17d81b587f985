/*
 * Turns named SQL templates held in m_queries into final statements by filling two placeholders:
 * $(selection_criteria) with WHERE text from SearchCriteria, and $(sort) with text from
 * constructSortStatement. Templates are cloned before use, so changes go to a copy rather than to
 * the registered query. All sort-filling methods share one rule for an empty sort, which rewrites
 * a leading "$(sort)," into ORDER BY.
 */
package com.belbeno.nexpose.datastore;

import com.belbeno.lang.Pair;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.nex.system.search.FTSearchCriteria;
import com.belbeno.query.NoSuchQueryException;
import com.belbeno.query.Query;
import com.belbeno.spring.jdbc.mapper.SortablePaginatedRowMapper;
import com.belbeno.spring.jdbc.mapper.column.IColumnMapper;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class LegacyPreparedStatementDatabaseRepository extends DatabaseRepository<LegacyPreparedStatementDatabaseRepository> {

	/**
	 * Regex forms of the literal placeholders $(selection_criteria) and $(sort), written for
	 * String.replaceAll.
	 */
	private static final String SELECTION_CRITERIA_VAR = "\\$\\(selection_criteria\\)";
	private static final String PAGINATION_SORT_VAR = "\\$\\(sort\\)";
	/**
	 * Matches "$(sort)" followed by optional whitespace and a comma, which lets a template list
	 * fixed sort columns after the placeholder.
	 */
	private static final Pattern PREPEND_SORT_PATTERN = Pattern.compile(PAGINATION_SORT_VAR + "\\s*?,");

	protected static final String PAGINATION_LIMIT = "limit";
	protected static final String PAGINATION_OFFSET = "offset";

	@Override
	protected LegacyPreparedStatementDatabaseRepository self() {
		return this;
	}

	protected Pair<Map<String, Object>, String> getSearchCriteriaQuery(SearchCriteria searchCriteria, String queryName,
																		PageCriteria pageCriteria, SortablePaginatedRowMapper<?> rowMapper) {
		Query query = m_queries.get(queryName);
		if (query instanceof LegacyPreparedStatementFactory) {
			try {
				LegacyPreparedStatementFactory statement = ((LegacyPreparedStatementFactory) query).clone();

				String sql;
				Map<String, Object> parameters;
				if (searchCriteria != null) {
					// The Pair's A side holds the bind parameters filled by getWhereClause and its
					// B side the SQL, so the order of unpacking matters.
					Pair<Map<String, Object>, String> criteriaQueryResult = loadSearchCriteria(statement, searchCriteria);
					sql = criteriaQueryResult.getB();
					parameters = criteriaQueryResult.getA();

				}
				else {
					sql = statement.getStatement();
					parameters = new HashMap<String, Object>();
				}

				// when the sort statement is empty, a leading "$(sort)," is replaced by the ORDER BY keyword.
				String sortStatement = constructSortStatement(pageCriteria, rowMapper);
				// Example: "SELECT a FROM t $(sort), id" with an empty sort becomes "SELECT a FROM
				// t ORDER BY  id", so the fixed column still orders the rows; without a trailing
				// comma, $(sort) is simply replaced by the sort text, empty or not.
				if (sortStatement.isEmpty() && PREPEND_SORT_PATTERN.matcher(sql).find()) {
					return new Pair<Map<String, Object>, String>(parameters, sql.replaceAll(PREPEND_SORT_PATTERN.pattern(), "ORDER BY "));
				}
				else {
					// replaceAll reads $ and backslash in its replacement as group syntax, so the
					// sort text must not contain them unescaped; the same holds for the filter
					// text below.
					return new Pair<Map<String, Object>, String>(parameters, sql.replaceAll(PAGINATION_SORT_VAR, sortStatement));
				}
			}
			catch (CloneNotSupportedException e) {
				throw new NoSuchQueryException("Could not clone query '" + query + "'.");
			}
		}
		throw new NoSuchQueryException("The query '" + queryName + "' is not a PreparedStatementFactory instance.");
	}

	protected Pair<Map<String, Object>, String> loadSearchCriteria(LegacyPreparedStatementFactory statementFactory, SearchCriteria searchCriteria) {
		Map<String, Object> map = new HashMap<String, Object>();

		// Without criteria the statement is used as is
		if (searchCriteria == null) {
			// Null criteria give an empty parameter map and the unchanged template, the same
			// result getSearchCriteriaQuery builds for itself.
			return new Pair<Map<String, Object>, String>(map, statementFactory.getStatement());
		}
		else {
			// Construct the SQL from the criteria
			String filter = searchCriteria.getWhereClause(map);
			return new Pair<Map<String, Object>, String>((Map<String, Object>)map, statementFactory.getStatement().replaceAll(SELECTION_CRITERIA_VAR, filter));
		}
	}

	protected String getPaginatedSQL(String queryName, PageCriteria pageCriteria) throws NoSuchQueryException {
		Query query = m_queries.get(queryName);
		if (query instanceof LegacyPreparedStatementFactory) {
			try {
				LegacyPreparedStatementFactory statement = ((LegacyPreparedStatementFactory) query).clone();

				statement.replaceVariable("sort", constructSortStatement(pageCriteria, null));

				// Limit Integer.MAX_VALUE with offset 0 makes the paginated template return every
				// row, starting from the first.
				statement.setParam(PAGINATION_LIMIT, Integer.MAX_VALUE);
				statement.setParam(PAGINATION_OFFSET, 0);
				return statement.getStatement();
			}
			catch (CloneNotSupportedException e) {
				throw new NoSuchQueryException("Could not clone query '" + query + "'.");
			}
		}
		throw new NoSuchQueryException("The query '" + query + "' is not a PreparedStatementFactory instance.");
	}

	protected String getSQL(String queryName, FTSearchCriteria searchCriteria, Parameters parameters, PageCriteria pageCriteria, IColumnMapper columnMapper) {
		// The inherited three-argument getSQL fills the template for the full-text criteria and
		// parameters; then the same empty-sort rule as in getSearchCriteriaQuery is applied.
		String sql = getSQL(queryName, searchCriteria, parameters);
		String sortStatement = constructSortStatement(pageCriteria, columnMapper);
		if (sortStatement.isEmpty() && PREPEND_SORT_PATTERN.matcher(sql).find()) {
			return sql.replaceAll(PREPEND_SORT_PATTERN.pattern(), "ORDER BY ");
		}
		else {
			return sql.replaceAll(PAGINATION_SORT_VAR, sortStatement);
		}
	}

	@Override
	protected String getSQL(String queryName, PageCriteria pageCriteria, IColumnMapper columnMapper) {
		// The same sort rule, applied to the named template without any criteria.
		String sql = getSQL(queryName);
		String sortStatement = constructSortStatement(pageCriteria, columnMapper);
		if (sortStatement.isEmpty() && PREPEND_SORT_PATTERN.matcher(sql).find()) {
			return sql.replaceAll(PREPEND_SORT_PATTERN.pattern(), "ORDER BY ");
		}
		else {
			return sql.replaceAll(PAGINATION_SORT_VAR, sortStatement);
		}
	}
}
