package com.belbeno.nexpose.discovery;

import com.belbeno.contracts.Contracts;
import com.belbeno.lang.Collections;
import com.belbeno.lang.Pair;
import com.belbeno.net.IPAddress;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.nex.domain.database.querybuilder.discovery.AttributeColumn;
import com.belbeno.nex.domain.discovery.DiscoveryAssetID;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.nsc.asset.node.dao.NodeIDRowMapper;
import com.belbeno.nex.nsc.site.discovery.DiscoveryType;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.nex.system.repo.query.parameters.PageCriteriaParameterBuilder;
import com.belbeno.nex.system.search.FTSearchCriteria;
import com.belbeno.nexpose.config.ConfigID;
import com.belbeno.nexpose.config.discovery.DiscoveryConfig;
import com.belbeno.nexpose.discovery.repo.DiscoveryAssetRepositoryException;
import com.belbeno.nexpose.pagination.AssetPageCriteria;
import com.belbeno.nexpose.pagination.DiscoveryAssetPageCriteria;
import com.belbeno.spring.jdbc.mapper.SortablePaginatedRowMapper;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.sql.Array;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.stereotype.Repository;

/**
 * The discovery asset repository used for retrieving discovered assets.
 *
 * @see com.belbeno.nexpose.discovery.DiscoveryAsset
 */
@Repository
public class DiscoveryAssetRepository extends DatabaseRepository<DiscoveryAssetRepository> {

	// ***** SQL statements parameters.
	private static final String SELECTION_CRITERIA = "$(selection_criteria)";
	private static final String INIT_CRITERIA = "$(init_criteria)";
	private static final String PAGINATION_LIMIT = "limit";
	private static final String PAGINATION_OFFSET = "offset";

	/**
	 * Matches "$(sort)" followed by optional whitespace and a comma. It is used both as a Pattern
	 * and, through pattern(), as a replaceAll regex, so both uses must stay in step.
	 */
	private final static Pattern PREPEND_SORT_PATTERN = Pattern.compile("\\$\\(sort\\)\\s*?,");
	/**
	 * These are regex-escaped because they go to replaceAll, where '$' and parentheses are
	 * metacharacters. The plain constants above go to String.replace, which is literal.
	 */
	private final static String PAGINATION_SORT_VAR = "\\$\\(sort\\)";
	private final static String SELECTION_CRITERIA_VAR = "\\$\\(selection_criteria\\)";

	/**
	 * Get the discovered assets ancestors, if any.
	 *
	 * @param objectIDs The discovered asset IDs used to find the ancestors.
	 * @param type      The type of the ancestors.
	 *
	 * @return The discovered assets ancestors, if any.
	 */
	public Map<DiscoveryAssetID, String> getDiscoveredAssetsAncestors(
			final Collection<DiscoveryAssetID> objectIDs, final String type
	) {
		// Only null is rejected here; an empty type still reaches the query.
		Objects.requireNonNull(type, "Type cannot be null or empty.");
		final Map<DiscoveryAssetID, String> ancestorsMap = new HashMap<>();

		// Returning early keeps the builder non-empty below. Removing the last comma from an empty
		// builder would call delete(-1, 0) and throw.
		if (objectIDs == null || objectIDs.isEmpty()) {
			return ancestorsMap;
		}

		// Build discovery asset IDs list string.
		String guidsList;

		// Load the SQL statement.
		final String querySQL = getSQL("q_getDiscoveredAssetsAncestors");

		// Comma separated list of object IDs.
		final StringBuilder discoveryGuidsBuilder = new StringBuilder();

		// Create list of discovery asset IDs.
		for (final DiscoveryAssetID discoveryAssetID : objectIDs) {
			// IDs are written into the SQL text instead of being bound, so only their numeric
			// values ever reach the statement.
			discoveryGuidsBuilder.append(discoveryAssetID.getID().intValue());
			discoveryGuidsBuilder.append(',');
		}

		// For example, IDs 3 and 7 build "3,7," and become "3,7".
		discoveryGuidsBuilder.delete(discoveryGuidsBuilder.length() - 1, discoveryGuidsBuilder.length()); // Remove last comma.
		guidsList = discoveryGuidsBuilder.toString();

		// Substitute the IDs "$(assetIDs)".
		String sql = querySQL.replace("$(assetIDs)", guidsList);

		org.springframework.jdbc.support.rowset.SqlRowSet queryResult;

		// Set query parameters.
		final Parameters queryParams = Parameters.params().set("type", type);

		// Execute the query to retrieve the ancestors, aggregating by discovered asset IDs.
		queryResult = m_queryExecutor.queryForRowSet(sql, queryParams);
		// Several rows for the same asset are joined in row order. For example, rows (5, "a") and
		// (5, "b") give 5 -> "a,b", so the result depends on the query's ordering.
		while (queryResult.next()) {
			DiscoveryAssetID discoveryAssetID = new DiscoveryAssetID(queryResult.getLong(1));

			if (!ancestorsMap.containsKey(discoveryAssetID)) {
				ancestorsMap.put(discoveryAssetID, queryResult.getString(2));
			} else {
				StringBuilder sb = new StringBuilder(ancestorsMap.get(discoveryAssetID));

				sb.append(",")
						.append(queryResult.getString(2));

				ancestorsMap.put(discoveryAssetID, sb.toString());
			}
		}

		return ancestorsMap;
	}

	/**
	 * Get the statistics for the discovered assets.
	 *
	 * @return The discovered assets statistics.
	 */
	public DiscoveryAssetStatistics getDiscoveryAssetStatistics() {
		final DiscoveryAssetStatistics discoveryAssetStatistics = new DiscoveryAssetStatistics();
		final org.springframework.jdbc.support.rowset.SqlRowSet discoveryAssetStatisticsResult = m_queryExecutor.queryForRowSet(getSQL("q_discoveryAssetStatistics"), Parameters.noParams());

		// Only the first row is read, and with no rows the statistics keep their defaults.
		if (discoveryAssetStatisticsResult.next()) {
			discoveryAssetStatistics.setNumberVirtualMachines(discoveryAssetStatisticsResult.getInt(1));
			discoveryAssetStatistics.setNumberHosts(discoveryAssetStatisticsResult.getInt(2));
			discoveryAssetStatistics.setNumberDataCenters(discoveryAssetStatisticsResult.getInt(3));
			discoveryAssetStatistics.setNumberOnlineGuests(discoveryAssetStatisticsResult.getInt(4));
			discoveryAssetStatistics.setNumberOfflineGuests(discoveryAssetStatisticsResult.getInt(5));
			discoveryAssetStatistics.setNumberVConnections(discoveryAssetStatisticsResult.getInt(6));
		}

		return discoveryAssetStatistics;
	}

	/**
	 * Get the events for the discovered assets.
	 *
	 * @param pageCriteria The page criteria.
	 *
	 * @return The discovered assets events, within the defined page criteria.
	 */
	public Collection<DiscoveryAssetEvent> getDiscoveryEvents(final DiscoveryAssetPageCriteria pageCriteria) {
		final Collection<DiscoveryAssetEvent> discoveryAssetEvents = new ArrayList<>();
		org.springframework.jdbc.support.rowset.SqlRowSet result;
		String sql;
		final Calendar oneMonthAgo = Calendar.getInstance();

		// Calendar clamps the day when it moves back, so a 31st becomes the last day of a shorter
		// previous month.
		oneMonthAgo.add(Calendar.MONTH, -1); // Go to one month ago.

		final Parameters queryParams = PageCriteriaParameterBuilder.parameters(pageCriteria);

		sql = getSQL("q_getEventHistory");
		sql = sql.replace("$(order)", constructSortStatement(pageCriteria, null));

		queryParams.addValue("cutOffDate", new java.sql.Date(oneMonthAgo.getTimeInMillis()));

		// Execute the query to retrieve the discovery asset events.
		result = m_queryExecutor.queryForRowSet(sql, queryParams);
		while (result.next()) {
			final DiscoveryAssetEvent discoveryAssetEvent = new DiscoveryAssetEvent();

			// Column 1 must not be null, since a null timestamp would throw here.
			discoveryAssetEvent.setDate(result.getTimestamp(1).getTime());
			discoveryAssetEvent.setEvent(result.getString(2), result.getString(3), result.getString(6), result.getString(7));

			// getLong returns 0 for SQL NULL, so a value of 0 or less means no linked asset and
			// the asset ID is left unset.
			if (result.getLong(4) > 0) {
				discoveryAssetEvent.setAssetID(new AssetID(result.getLong(4)));
			}

			discoveryAssetEvent.setAssetName(result.getString(5));
			discoveryAssetEvent.setConnectionName(result.getString(10));
			discoveryAssetEvent.setUniqueID(result.getString(11));

			discoveryAssetEvents.add(discoveryAssetEvent);
		}

		return discoveryAssetEvents;
	}

	/**
	 * Get the discovered assets count.
	 *
	 * @param config The discovery configuration.
	 * @param criteria The discovery asset criteria to filter the assets.
	 *
	 * @return The discovered assets count.
	 */
	public int getDiscoveredAssetsCount(final DiscoveryConfig config, final SearchCriteria criteria) {
		// Get the discovery asset initialization criteria and columns
		Objects.requireNonNull(config, "Discovery configuration cannot be null.");
		final Set<AttributeColumn> columns = config.getAttributeColumns();
		final SearchCriteria initCriteria = config.getAssetCriteria();

		if (columns == null || columns.isEmpty()) {
			throw new IllegalArgumentException("Dynamic columns cannot be null or empty.");
		}

		// Fail fast on duplicate names
		final Set<String> names = new HashSet<>();

		// Aliases are the result-set labels that values are read back by, so two columns sharing
		// an alias could not be told apart. Two null aliases also collide.
		for (final AttributeColumn attributeColumn : columns) {
			final String alias = attributeColumn.getAlias();

			if (names.contains(alias)) {
				// error? we have a name collision
				throw new IllegalArgumentException("Name collision at " + alias);
			}

			names.add(alias);
		}

		// This check runs after the column checks, so column errors are reported first.
		if (initCriteria == null) {
			throw new IllegalArgumentException("Initialization criteria cannot be null.");
		}

		// Create the SQL statement to get the discovered assets.
		final StringBuilder dynamicColumns = new StringBuilder(); // Place all the dynamic columns here and loaded as substitution variables.

		for (final AttributeColumn column : columns) {
			// Every column is followed by a comma, including the last. For example, columns a and
			// b give "a,b,", so the template must have another select item after
			// "$(dynamic_columns)".
			dynamicColumns.append(column.toString()).append(',');
		}

		int count = 0;
		String sql = getSQL("q_getDiscoveredAssetsCount").replace("$(dynamic_columns)", dynamicColumns.toString());

		org.springframework.jdbc.support.rowset.SqlRowSet queryResult;
		final Map<String, SearchCriteria> criteriaMap = new HashMap<>();
		final Parameters scParams = Parameters.params();

		// Keep criteria separate for readability and easier maintence
		criteriaMap.put(INIT_CRITERIA, initCriteria);

		// Append the WHERE clause
		boolean selectionCriteriaProvided = criteria != null;

		// Here any non-null criteria takes the map path, even one with no entries.
		// getDiscoveredAssets also requires a non-empty criteria list before doing so.
		if (selectionCriteriaProvided) {
			criteriaMap.put(SELECTION_CRITERIA, criteria);
			sql = loadSearchCriteria(sql, scParams, criteriaMap);
		} else {
			// Substitute the "$(selection_criteria)" with "true" so we can only test the initialization criteria.
			String tempSql = sql.replace(SELECTION_CRITERIA, "true");

			// Only "$(init_criteria)" is substituted in this branch.
			sql = loadSearchCriteria(tempSql, scParams, initCriteria, INIT_CRITERIA);
		}

		// Set the root ID and user ID parameters
		scParams.set("rootID", config.getUniqueID());
		scParams.set("userID", m_userIDProvider.getID().getID());

		// Execute the query to retrieve the discovered assets count.
		queryResult = m_queryExecutor.queryForRowSet(sql, scParams);
		// Only the last row's count is kept, and the result is 0 when no row comes back.
		while (queryResult.next()) {
			count = queryResult.getInt("count");
		}

		return count;
	}

	/**
	 * Get the amount of discovery events.
	 *
	 * @return The amount of discovery events.
	 */
	public int getNumberDiscoveryEvents() {
		final Calendar oneMonthAgo = Calendar.getInstance();

		oneMonthAgo.add(Calendar.MONTH, -1); // Go to one month ago.

		// This uses the same one-month cutoff as getDiscoveryEvents, and the two must change
		// together so the count matches the listed events.
		return m_queryExecutor.getInteger(getSQL("q_getEventHistoryCount"), Parameters.params().set("cutOffDate", new java.sql.Date(oneMonthAgo.getTimeInMillis())));
	}

	/**
	 * Remove the discovered assets for the given discovery configuration.
	 *
	 * @param discoveryConfig The discovery configuration.
	 */
	public void removeDiscoveredAsset(final DiscoveryConfig discoveryConfig) {
		m_queryExecutor.update(getSQL("q_removeDiscoveredAssetByNodeUniqueID"),
				Parameters.params().set(
						"nodeUniqueID",
						Contracts.nonNullValue(discoveryConfig, "discovery config").getUniqueID()
				));
	}

	/**
	 * Gets all of the node IDs for the given configuration ID.
	 *
	 * @param configId The configuration ID {@link ConfigID}.
	 *
	 * @return All of the node IDs {@link NodeID} for the given configuration ID {@link ConfigID}.
	 */
	public Collection<NodeID> getNodesByConfigID(final ConfigID configId) {
		return m_queryExecutor.query(getSQL("q_getNodeIDsByConfigID"), Parameters.params().set("uniqueID", configId.toString()), new NodeIDRowMapper());
	}

	/**
	 * Load the discovery assets attributes.
	 *
	 * @param config The discovery configuration.
	 * @param criteria The asset criteria.
	 * @param pageCriteria The optional page criteria.
	 *
	 * @return The discovery assets or an empty list.
	 *
	 * @throws DiscoveryAssetRepositoryException If there are errors building the discovery assets attributes map from
	 *   the query results.
	 */
	public Collection<DiscoveryAsset> getDiscoveredAssets(
			final DiscoveryConfig config,
			final SearchCriteria criteria,
			final DiscoveryAssetPageCriteria pageCriteria
	) throws DiscoveryAssetRepositoryException {
		Objects.requireNonNull(config, "Discovery configuration cannot be null.");
		// SONAR configurations skip the attribute columns and initialization criteria entirely,
		// and only selection criteria and paging apply.
		if (config.getType() == DiscoveryType.SONAR) {
			return getSonarDiscoveryAssets(criteria, pageCriteria);
		}

		// Get the discovery asset initialization criteria and columns
		final Set<AttributeColumn> columns = config.getAttributeColumns();
		final SearchCriteria initCriteria = config.getAssetCriteria();

		if (columns == null || columns.isEmpty()) {
			throw new IllegalArgumentException("Dynamic columns cannot be null or empty.");
		}

		// Fail fast on duplicate names
		final Set<String> names = new HashSet<>();

		for (final AttributeColumn attributeColumn : columns) {
			final String alias = attributeColumn.getAlias();

			if (names.contains(alias)) {
				// error? we have a name collision
				throw new IllegalArgumentException("Name collision at " + alias);
			}

			names.add(alias);
		}

		if (initCriteria == null) {
			throw new IllegalArgumentException("Initialization criteria cannot be null.");
		}

		// Create the SQL statement to get the discovered assets.
		final StringBuilder dynamicColumns = new StringBuilder(); // We should place all the dynamic columns here and load it as substitutions variable.

		for (final AttributeColumn column : columns) {
			dynamicColumns.append(column.toString()).append(',');
		}

		final Collection<DiscoveryAsset> discoveryAssets = new ArrayList<>();
		// The unpaged query takes no limit, offset or order, and "$(order)" is only replaced below
		// when page criteria exist, so the unpaged template must not contain it.
		final String queryName = pageCriteria != null ? "q_getDiscoveredAssets" : "q_getDiscoveredAssetsNoPageCriteria";
		final String sql = getSQL(queryName).replace("$(dynamic_columns)", dynamicColumns.toString());

		org.springframework.jdbc.support.rowset.SqlRowSet queryResult;
		final Map<String, SearchCriteria> criteriaMap = new HashMap<>();
		final Parameters params;

		// Keep criteria separate for readability and easier maintence
		criteriaMap.put(INIT_CRITERIA, initCriteria);

		// Set pagination parameters if pageCriteria is not null.
		if (pageCriteria != null) {
			// Set the page criteria values for the SQL sentence.
			params = PageCriteriaParameterBuilder.parameters(pageCriteria);
		} else {
			params = Parameters.params();
		}

		String lastSql;

		// Append the WHERE clause
		if (criteria != null && !criteria.getCriteria().isEmpty()) {
			criteriaMap.put(SELECTION_CRITERIA, criteria);
			lastSql = loadSearchCriteria(sql, params, criteriaMap);
		} else {
			// Replace the "$(selection_criteria)" with "true" so we can only test the initialization criteria.
			String tempSql = sql.replace(SELECTION_CRITERIA, "true");
			lastSql = loadSearchCriteria(tempSql, params, initCriteria, INIT_CRITERIA);
		}

		// Replace order by statement if pageCriteria is not null.
		if (pageCriteria != null) {
			lastSql = lastSql.replace("$(order)", constructSortStatement(pageCriteria, null));
		}

		// Set the root ID and user ID parameters
		params.set("rootID", config.getUniqueID());
		params.set("userID", m_userIDProvider.getID().getID());

		// Execute the query to retrieve the discovered assets.
		queryResult = m_queryExecutor.queryForRowSet(lastSql, params);

		try {
			while (queryResult.next()) {
				// getLong returns 0 for SQL NULL, which becomes discovery asset ID 0.
				Long baseAssetID = queryResult.getLong("baseAssetID");
				DiscoveryAsset discoveryAsset = new DiscoveryAsset();

				discoveryAsset.setDiscoveryAssetID(new DiscoveryAssetID(baseAssetID));
				discoveryAsset.setUniqueID(queryResult.getString("uniqueID"));

				String ipAddressString = queryResult.getString("ipAddress");
				// Blank strings count as absent, and the setter is not called.
				if (null != ipAddressString && !ipAddressString.trim().isEmpty()) {
					// An unparseable address throws InvalidAddressException, which is wrapped
					// below and aborts the whole result, so no partial list is returned.
					discoveryAsset.setIPAddress(new IPAddress(ipAddressString));
				}

				String operatingSystemString = queryResult.getString("operatingSystem");
				if (null != operatingSystemString && !operatingSystemString.trim().isEmpty()) {
					discoveryAsset.setOSName(operatingSystemString);
				}

				String nameString = queryResult.getString("name");
				if (null != nameString && !nameString.trim().isEmpty()) {
					discoveryAsset.setName(nameString);
				}

				Date discoveredTime = queryResult.getDate("discovered_time");

				if (discoveredTime != null) {
					discoveryAsset.setDiscoveryTime(discoveredTime.getTime());
				}

				Date timeLastSeen = queryResult.getDate("time_last_seen");

				if (timeLastSeen != null) {
					discoveryAsset.setTimeLastSeen(timeLastSeen.getTime());
				}

				for (final AttributeColumn column : columns) {
					// Case-insensitive columns are still selected but are not loaded as
					// attributes.
					if (column.isCaseInsensitive()) {
						// the property is the output of a case-insensitive UDF,
						// don't try to load the token along with the local
						// attributes
						continue;
					}

					// Only VARCHAR and ARRAY results become attributes, and other result types are
					// skipped.
					switch (column.getResultType()) {
						case Types.VARCHAR: {
							discoveryAsset.addAttribute(
									column.getAlias(),
									queryResult.getString(column.getAlias()));
						}
						break;

						// Blank elements are dropped and the rest are comma-joined. For example,
						// {"a", " ", "b"} gives "a,b", and an all-blank array still adds an empty
						// attribute.
						case Types.ARRAY: { // Multi-select.
							final Array valueArray = (Array)queryResult.getObject(column.getAlias());
							final Object[] values = (Object[])valueArray.getArray();
							final StringBuilder value = new StringBuilder();

							for (Object element : values) {
								String arrayElement = element.toString();

								if (!arrayElement.trim().isEmpty()) {
									value.append(arrayElement).append(',');
								}
							}

							// This guard keeps the trailing-comma removal off an empty builder.
							if (!value.toString().isEmpty()) {
								value.delete(value.length() - 1, value.length());
							}

							discoveryAsset.addAttribute(
									column.getAlias(), value.toString());
						}
						break;
					}
				}

				discoveryAssets.add(discoveryAsset);
			}
		} catch (SQLException | InvalidAddressException exception) {
			throw new DiscoveryAssetRepositoryException(exception);
		}

		return discoveryAssets;
	}

	/**
	 * Load all the discovery assets attributes, no criteria.
	 *
	 * @param config The discovery configuration.
	 *
	 * @return The discovery assets or an empty list.
	 *
	 * @throws DiscoveryAssetRepositoryException If there are errors building the discovery assets attributes map from
	 *   the query results.
	 */
	public Collection<DiscoveryAsset> getAllDiscoveredAssets(
			final DiscoveryConfig config) throws DiscoveryAssetRepositoryException {
		Objects.requireNonNull(config, "Discovery configuration cannot be null.");

		// Get the discovery asset initialization criteria and columns
		final Set<AttributeColumn> columns = config.getAttributeColumns();
		final SearchCriteria initCriteria = config.getAssetCriteria();

		if (columns == null || columns.isEmpty()) {
			throw new IllegalArgumentException("Dynamic columns cannot be null or empty.");
		}

		// Fail fast on duplicate names
		final Set<String> names = new HashSet<>();

		for (final AttributeColumn attributeColumn : columns) {
			final String alias = attributeColumn.getAlias();

			if (names.contains(alias)) {
				// error? we have a name collision
				throw new IllegalArgumentException("Name collision at " + alias);
			}

			names.add(alias);
		}

		if (initCriteria == null) {
			throw new IllegalArgumentException("Initialization criteria cannot be null.");
		}

		// Create the SQL statement to get the discovered assets.
		final StringBuilder dynamicColumns = new StringBuilder(); // We should place all the dynamic columns here and load it as substitutions variable.

		for (final AttributeColumn column : columns) {
			dynamicColumns.append(column.toString()).append(',');
		}

		final Collection<DiscoveryAsset> discoveryAssets = new ArrayList<>();
		final String queryName = "q_getAllDiscoveredAssets";
		final String sql = getSQL(queryName).replace("$(dynamic_columns)", dynamicColumns.toString());

		org.springframework.jdbc.support.rowset.SqlRowSet queryResult;
		final Map<String, SearchCriteria> criteriaMap = new HashMap<>();
		final Parameters params = Parameters.params();

		// Keep criteria separate for readability and easier maintence
		criteriaMap.put(INIT_CRITERIA, initCriteria);

		String lastSql;

		// Apply only the initialization criteria.
		String tempSql = sql;
		// Only "$(init_criteria)" is substituted here, and only rootID is bound, with no user ID.
		// This query is unpaged, unsorted, and does not read the discovery or last-seen times.
		lastSql = loadSearchCriteria(tempSql, params, initCriteria, INIT_CRITERIA);

		// Set the root ID parameter
		params.set("rootID", config.getUniqueID());

		// Execute the query to retrieve the discovered assets.
		queryResult = m_queryExecutor.queryForRowSet(lastSql, params);

		try {
			while (queryResult.next()) {
				Long baseAssetID = queryResult.getLong("baseAssetID");
				DiscoveryAsset discoveryAsset = new DiscoveryAsset();

				discoveryAsset.setDiscoveryAssetID(new DiscoveryAssetID(baseAssetID));
				discoveryAsset.setUniqueID(queryResult.getString("uniqueID"));

				String ipAddressString = queryResult.getString("ipAddress");
				if (null != ipAddressString && !ipAddressString.trim().isEmpty()) {
					discoveryAsset.setIPAddress(new IPAddress(ipAddressString));
				}

				String operatingSystemString = queryResult.getString("operatingSystem");
				if (null != operatingSystemString && !operatingSystemString.trim().isEmpty()) {
					discoveryAsset.setOSName(operatingSystemString);
				}

				String nameString = queryResult.getString("name");
				if (null != nameString && !nameString.trim().isEmpty()) {
					discoveryAsset.setName(nameString);
				}

				for (final AttributeColumn column : columns) {
					if (column.isCaseInsensitive()) {
						// the property is the output of a case-insensitive UDF,
						// don't try to load the token along with the local
						// attributes
						continue;
					}

					switch (column.getResultType()) {
						case Types.VARCHAR: {
							discoveryAsset.addAttribute(
									column.getAlias(),
									queryResult.getString(column.getAlias()));
						}
						break;

						case Types.ARRAY: { // Multi-select.
							final Array valueArray = (Array)queryResult.getObject(column.getAlias());
							final Object[] values = (Object[])valueArray.getArray();
							final StringBuilder value = new StringBuilder();

							for (Object element : values) {
								String arrayElement = element.toString();

								if (!arrayElement.trim().isEmpty()) {
									value.append(arrayElement).append(',');
								}
							}

							if (!value.toString().isEmpty()) {
								value.delete(value.length() - 1, value.length());
							}

							discoveryAsset.addAttribute(
									column.getAlias(), value.toString());
						}
						break;
					}
				}

				discoveryAssets.add(discoveryAsset);
			}
		} catch (SQLException | InvalidAddressException exception) {
			throw new DiscoveryAssetRepositoryException(exception);
		}

		return discoveryAssets;
	}

	/**
	 * Returns this instance so the base repository's chained calls keep the concrete type.
	 */
	@Override
	protected DiscoveryAssetRepository self() {
		return this;
	}

	/**
	 * Build the WHERE clause defined in the provided query with searchCriteria and add the query to the query input
	 * parameters in database parameter format.
	 *
	 * @param query          The query statement that will be appended the actual where clause.
	 * @param input          The parameters object input.
	 * @param searchCriteria The searchCriteria that will be converted to where clause.
	 * @param criteriaVar The variable in the query to replace with the criteria.
	 *
	 * @return The database parameter format of the inputParameters object with the actual WHERE clause for the
	 *   searchCriteria.
	 */
	private String loadSearchCriteria(
			final String query, final Parameters input,
			final SearchCriteria searchCriteria, final String criteriaVar) {
		String queryString = query;

		// A null criteria leaves the placeholder in the SQL unchanged, so callers must either pass
		// criteria or substitute the placeholder first.
		if (searchCriteria == null) {
			return queryString;
		}

		final Map<String, Object> queryParameters = new HashMap<>();

		queryString = queryString.replace(criteriaVar, searchCriteria.getWhereClause(queryParameters));

		// Add query criteria parms to temp parms.
		for (final Map.Entry<String, Object> queryParmEntry : queryParameters.entrySet()) {
			input.addValue(queryParmEntry.getKey(), queryParmEntry.getValue());
		}

		return queryString;
	}

	/**
	 * Build the WHERE clause defined in the provided query with searchCriteria and add the query to the query input
	 * parameters in database parameter format.
	 *
	 * @param query          The query statement that will be appended the actual where clause.
	 * @param input          The parameters object input.
	 * @param searchCriteria The searchCriteria that will be converted to where clause.
	 *
	 * @return The search criteria Map contains the search criteria map
	 */
	private String loadSearchCriteria(
			final String query,
			final Parameters input,
			final Map<String, SearchCriteria> searchCriteria
	) {
		String queryString = query;
		final Map<String, Object> criteriaParameters = new HashMap<>();
		String queryParameters;

		// With no criteria the query comes back untouched, and any placeholders stay in the SQL.
		if (searchCriteria == null || searchCriteria.isEmpty()) {
			return queryString;
		}

		Map<String, Object> queryParms;

		// Each placeholder key is replaced by its own clause, and all bound parameters are merged
		// into one map. Two criteria that use the same parameter name overwrite each other, with
		// the winner set by HashMap iteration order, so the names must be distinct across
		// criteria.
		for (Map.Entry<String, SearchCriteria> entry : searchCriteria.entrySet()) {
			queryParms = new HashMap<>();
			queryParameters = entry.getValue().getWhereClause(queryParms);

			// Add query criteria parms to temp parms.
			criteriaParameters.putAll(queryParms);

			// Add the where clause to the query
			queryString = queryString.replace(entry.getKey(), queryParameters);
		}

		// Add all criteria parms to the input parms.
		for (final Map.Entry<String, Object> queryParmEntry : criteriaParameters.entrySet()) {
			input.addValue(queryParmEntry.getKey(), queryParmEntry.getValue());
		}

		return queryString;
	}

	/**
	 * Get Sonar Discovery Assets based on SearchCriteria and DiscoveryAssetPageCriteria.
	 *
	 * @param criteria The SearchCriteria used to limit the returned set.
	 * @param pageCriteria The DiscoveryAssetPageCriteria used to paginate the results.
	 * @return A Collection of DiscoveryAssets matching the given criteria.
	 * @throws DiscoveryAssetRepositoryException When an asset has an invalid IP address.
	 */
	private Collection<DiscoveryAsset> getSonarDiscoveryAssets(final SearchCriteria criteria,
			final DiscoveryAssetPageCriteria pageCriteria) throws DiscoveryAssetRepositoryException {
		final Collection<DiscoveryAsset> discoveryAssets = new ArrayList<>();
		final Parameters params;
		String query;

		if (pageCriteria != null) {
			params = PageCriteriaParameterBuilder.parameters(pageCriteria);
			query = getSQL("q_getSonarDiscoveredAssets").replace("$(order)",
					constructSortStatement(pageCriteria, null));
		} else {
			params = Parameters.params();
			query = getSQL("q_getSonarDiscoveredAssetsWithoutPaging");
		}
		final Map<String, SearchCriteria> criteriaMap = new HashMap<>();
		if (criteria != null && !criteria.getCriteria().isEmpty()) {
			criteriaMap.put(SELECTION_CRITERIA, criteria);
			query = loadSearchCriteria(query, params, criteriaMap);
		} else {
			// With no selection criteria the placeholder becomes "true", so every Sonar asset on
			// the page matches.
			query = query.replace(SELECTION_CRITERIA, "true");
		}

		org.springframework.jdbc.support.rowset.SqlRowSet queryResult;
		queryResult = m_queryExecutor.queryForRowSet(query, params);

		try {
			while (queryResult.next()) {
				// The Sonar queries return the ID under "assetID", not "baseAssetID".
				Long baseAssetID = queryResult.getLong("assetID");
				DiscoveryAsset discoveryAsset = new DiscoveryAsset();

				discoveryAsset.setDiscoveryAssetID(new DiscoveryAssetID(baseAssetID));
				discoveryAsset.setUniqueID(queryResult.getString("uniqueID"));

				String ipAddressString = queryResult.getString("ipAddress");
				if (null != ipAddressString && !ipAddressString.trim().isEmpty()) {
					discoveryAsset.setIPAddress(new IPAddress(ipAddressString));
				}

				String nameString = queryResult.getString("name");
				if (null != nameString && !nameString.trim().isEmpty()) {
					discoveryAsset.setName(nameString);
				}

				Date discoveredTime = queryResult.getDate("discovered_time");

				if (discoveredTime != null) {
					discoveryAsset.setDiscoveryTime(discoveredTime.getTime());
				}

				Date timeLastSeen = queryResult.getDate("time_last_seen");

				if (timeLastSeen != null) {
					discoveryAsset.setTimeLastSeen(timeLastSeen.getTime());
				}

				discoveryAssets.add(discoveryAsset);
			}
		} catch (InvalidAddressException exception) {
			throw new DiscoveryAssetRepositoryException(exception);
		}

		return discoveryAssets;
	}

	/**
	 * Load the Where clause for the provided SearchCriteria and return it with the parameters.
	 *
	 * @param query The SQL query to have the SearchCriteria added to it.
	 * @param searchCriteria The SearchCriteria to add to the SQL.
	 * @return Pair of the criteria parameters (A) and SQL with the criteria parameters added (B).
	 */
	protected Pair<Map<String, Object>, String> loadSearchCriteria(final String query, final SearchCriteria searchCriteria) {
		final Map<String, Object> queryParmsMap = new HashMap<>();

		if (searchCriteria == null) {
			return new Pair<>(queryParmsMap, query);
		}

		final String searchCriteriaQuery = searchCriteria.getWhereClause(queryParmsMap);

		// The replaceAll replacement text is not literal: a '$' or '\' in the generated where
		// clause is read as a group reference or escape, so clauses passed through here must not
		// contain them unescaped. Every "$(selection_criteria)" in the query is replaced, not just
		// the first.
		return new Pair<>(queryParmsMap, query.replaceAll(SELECTION_CRITERIA_VAR, searchCriteriaQuery));
	}

	protected Pair<Map<String, Object>, String> getSearchCriteriaQuery(
		final SearchCriteria searchCriteria,
		final String searchQueryName,
		final PageCriteria pageCriteria,
		final SortablePaginatedRowMapper<?> orderByResolver) {
		String searchQuery = getSQL(searchQueryName);
		Map<String, Object> searchCriteriaParms;

		if (searchCriteria != null) {
			Pair<Map<String, Object>, String> searchCriteriaPair = loadSearchCriteria(searchQuery, searchCriteria);
			searchQuery = searchCriteriaPair.getB();
			searchCriteriaParms = searchCriteriaPair.getA();
		} else {
			searchCriteriaParms = new HashMap<>();
		}

		final String sortStatement = constructSortStatement(pageCriteria,orderByResolver);
		// When there is no sort and the template starts its ordering with "$(sort)," the
		// placeholder, the comma and the whitespace between them become "ORDER BY ", so "$(sort) ,
		// name" turns into "ORDER BY name". Any other template gets every "$(sort)" replaced by
		// the sort statement, which may be empty.
		if (sortStatement.isEmpty() && PREPEND_SORT_PATTERN.matcher(searchQuery).find()) {
			// Handles a requirement in the discovered assets search queries, which prepend $(sort)
			return new Pair<>(searchCriteriaParms, searchQuery.replaceAll(PREPEND_SORT_PATTERN.pattern(), "ORDER BY "));
		}
		return new Pair<>(searchCriteriaParms, searchQuery.replaceAll(PAGINATION_SORT_VAR, sortStatement));
	}

	/**
	 * Get the discovered assets available to the current user from the given set of {@link DiscoveredOriginType}.
	 *
	 * @param discoverOriginTypes A set of discovered origin types to the query the assets for.
	 * @param searchCriteria      Search criteria; if null or without words, an empty collection is returned.
	 * @param pageCriteria        Page criteria to page the retrieved results.
	 *
	 * @return A Collection of DiscoveredAssets.
	 */
	public Collection<DiscoveryAsset> getDiscoveredAssets(final Set<String> discoverOriginTypes, final FTSearchCriteria searchCriteria, final AssetPageCriteria pageCriteria) {
		// This returns before the argument checks, so null or empty origin types and null page
		// criteria are not rejected when there are no search words.
		if (searchCriteria == null || searchCriteria.wordCount() == 0) {
			return new ArrayList<>();
		}
		if (Collections.isNullOrEmpty(discoverOriginTypes)) {
			throw new IllegalArgumentException("The discoveredOriginTypes parameter cannot be null or empty");
		}

		if (pageCriteria == null) {
			throw new IllegalArgumentException("The page criteria parameter cannot be null");
		}

		final String query = getSQL("q_getDiscoveredAssetsPaged");
		final Parameters queryParms = Parameters.params().setCollection("discoveredOriginTypes", discoverOriginTypes).set("userID", m_userIDProvider);

		// A negative start index is clamped to 0. A negative row count or load-all gives
		// Integer.MAX_VALUE as the limit, so rows = -1 becomes limit 2147483647.
		queryParms.set(PAGINATION_OFFSET, pageCriteria.getStartIndex() < 0 ? 0 : pageCriteria.getStartIndex());
		queryParms.set(PAGINATION_LIMIT, pageCriteria.getRowsPerPage() >= 0 && !pageCriteria.isLoadAll() ? pageCriteria.getRowsPerPage() : Integer.MAX_VALUE);

		final DiscoveryAssetRowMapper rowMapper = new DiscoveryAssetRowMapper();

		return m_queryExecutor.query(query, queryParms, rowMapper);
	}

	/**
	 * Get the discovered assets available to the current user from the given set of {@link DiscoveredOriginType}.
	 *
	 * @param discoveredOriginTypes A set of discovered origin types to the query the assets for.
	 * @param searchCriteria        Optional search criteria that will be matched against the columns of the discovered assets. If not provided, no search criteria will be matched.
	 * @param pageCriteria        Page criteria to page and sort the retrieved results.
	 *
	 *
	 * @return A Collection of DiscoveredAssets filtered by the SearchCriteria.
	 *
	 * @throws IllegalArgumentException When the set of discoveredOriginTypes is null or empty.
	 */
	public Collection<DiscoveryAsset> getDiscoveredAssets(final Set<String> discoveredOriginTypes, final SearchCriteria searchCriteria, final AssetPageCriteria pageCriteria) {
		if (Collections.isNullOrEmpty(discoveredOriginTypes)) {
			throw new IllegalArgumentException("The discoveredOriginTypes parameter cannot be null or empty");
		}
		final DiscoveryAssetRowMapper rowMapper = new DiscoveryAssetRowMapper();
		final Pair<Map<String, Object>, String> queryPair = getSearchCriteriaQuery(searchCriteria, "q_getDiscoveredAssetsPaged", pageCriteria, rowMapper);
		final Parameters params = Parameters.params(queryPair.getA());

		params.addValue("discoveredOriginTypes", discoveredOriginTypes);
		params.addValue("userID", m_userIDProvider.getID().getID());
		// Page criteria must not be null, because it is dereferenced here without a check.
		params.addValue("offset", pageCriteria.getStartIndex() < 0 ? 0 : pageCriteria.getStartIndex());
		params.addValue("limit", pageCriteria.getRowsPerPage() >= 0 && !pageCriteria.isLoadAll() ? pageCriteria.getRowsPerPage() : Integer.MAX_VALUE);

		// Key-map entries become extra named parameters alongside the paging values.
		if (pageCriteria.hasKeys()) {
			for (Map.Entry<String, Object> key: pageCriteria.getKeyMap().entrySet()) {
				params.addValue(key.getKey(), key.getValue());
			}
		}

		return m_queryExecutor.query(queryPair.getB(), params, rowMapper);
	}

	public long getDiscoveredAssetCount(final Set<String> discoveredOriginTypes) {
		if (Collections.isNullOrEmpty(discoveredOriginTypes)) {
			throw new IllegalArgumentException("The discoveredOriginTypes parameter cannot be null or empty");
		}
		final String query = getSQL("q_getDiscoveredAssetCount");
		final Parameters queryParms = Parameters.params().setCollection("discoveredOriginTypes", discoveredOriginTypes).set("userID", m_userIDProvider);

		return m_queryExecutor.getLong(query, queryParms);
	}

	/**
	 * Database errors are reported as false instead of being thrown. An empty collection still
	 * runs the update.
	 */
	public boolean deleteDiscoveredAssetsByNodeIDs(final Collection<NodeID> nodeIDs) {
		Objects.requireNonNull(nodeIDs, "The node IDs is null or empty.");

		// Node IDs are unwrapped to longs for the collection parameter.
		Collection<Long> params = new ArrayList<>(nodeIDs.size());

		for (NodeID nodeID : nodeIDs) {
			params.add(nodeID.getID());
		}

		try {
			m_queryExecutor.update(getSQL("q_deleteDiscoveredAssetsByNodeIDs"), Parameters.params().setCollection("nodeIDs", params));
			return true;
		} catch (DataAccessException ex) {
			return false;
		}
	}
}
