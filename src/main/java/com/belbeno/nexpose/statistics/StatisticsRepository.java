package com.belbeno.nexpose.statistics;

import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.nex.system.repo.rowmapper.StatisticRowMapper;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.util.Map;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * Statistics repository
 */
@Repository
public class StatisticsRepository extends DatabaseRepository<StatisticsRepository>
{
	/**
	 * Updates the value for the given key and type
	 *
	 * @param key   the key to update
	 * @param value the value to set
	 * @param type  the type ot update
	 */
	public void updateValue(String key, String value, String type)
	{
		m_queryExecutor.update(getSQL("q_updateStatisticsValue"), Parameters.params().set("key", key).set("type", type).set("value", value));
	}

	/**
	 * Gets the value for the given key and type
	 *
	 * @param key the key to look for
	 * @param type the type to look for
	 *
	 * @return the value or an empty string if no row was found
	 */
	public String getValue(String key, String type)
	{
		try
		{
			// A missing key and type pair surfaces as EmptyResultDataAccessException and becomes
			// an empty string, which callers test for. A stored empty value looks the same.
			return m_queryExecutor.getString(getSQL("q_getStatisticsValue"), Parameters.params().set("key", key).set("type", type));
		}
		catch(EmptyResultDataAccessException e)
		{
			return "";
		}
	}

	/**
	 * Inserts a value for the given key and type
	 *
	 * @param key the key to look for
	 * @param value the value for the key
	 * @param type  the type ot update
	 */
	public void insertValue(String key, String value, String type)
	{
		// The same key, type and value parameters as updateValue. An absent pair has to be
		// inserted here before it can be updated.
		m_queryExecutor.update(getSQL("q_insertStatistics"), Parameters.params().set("key", key).set("type", type).set("value", value));
	}

	/**
	 * Gets a map of all the key/value pairs for the given type
	 *
	 * @param type the type to get
	 * @return a map of the values
	 */
	public Map<String, Integer> getStatistics(String type)
	{
		// A new mapper per call, so the map holds only this type's rows.
		StatisticRowMapper mapper = new StatisticRowMapper("key", "value");
		// The mapper fills its own map as a side effect, and the list returned by the query is
		// ignored.
		m_queryExecutor.query(getSQL("q_getUsageStatisticsForType"), Parameters.params().set("type", type), (RowMapper) mapper);
		return mapper.getMap();
	}

	@Override
	protected StatisticsRepository self()
	{
		return this;
	}
}
