package com.belbeno.nex.system.repo.rowmapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

/**
 * Collects rows of a name and a count into a map while a query runs: each row puts the count of its
 * name, and gives the count back.
 */
public class StatisticRowMapper implements RowMapper<Integer>
{
	private final String m_keyColumn;
	private final String m_valueColumn;
	private final Map<String, Integer> m_map = new LinkedHashMap<>();

	/**
	 * @param keyColumn The column of the names.
	 * @param valueColumn The column of the counts.
	 */
	public StatisticRowMapper(String keyColumn, String valueColumn)
	{
		m_keyColumn = keyColumn;
		m_valueColumn = valueColumn;
	}

	@Override
	public Integer mapRow(ResultSet rs, int rowNum) throws SQLException
	{
		int value = rs.getInt(m_valueColumn);
		m_map.put(rs.getString(m_keyColumn), value);
		return value;
	}

	/**
	 * @return The counts of the rows mapped so far, by name.
	 */
	public Map<String, Integer> getMap()
	{
		return m_map;
	}
}
