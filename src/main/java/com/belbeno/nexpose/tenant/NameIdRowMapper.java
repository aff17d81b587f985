package com.belbeno.nexpose.tenant;

import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A mapping of Name and Id to a Java class.
 *
 * @param <T> The class to create when the row is mapper.
 */
public class NameIdRowMapper<T> extends BaseRowMapper<T> {
	private Class<T> m_class;
	private String m_id;
	private String m_name;

	/**
	 * Create a new NameIdRowMapper with the id name and name column name and the name of hte class to create.
	 * @param id	The name of the id column in the query.  This can either be an String or integer
	 * @param name	The name of the name column in the query.
	 * @param clazz	The name of the class to map the row to.
	 */
	public NameIdRowMapper(String id, String name, Class<T> clazz) {
		m_class = clazz;
		m_id = id;
		m_name = name;
	}

	@Override
	protected T processRow(ResultSet resultSet) throws SQLException {

		try {
			// The id column's JDBC class picks the constructor: Integer uses (int, String),
			// anything else (String, String). A BIGINT id reports java.lang.Long, so it is read as
			// a String.
			if(resultSet.getMetaData().getColumnClassName(resultSet.findColumn(m_id)).equalsIgnoreCase("java.lang.Integer")) {
				// getConstructor finds only public constructors, so T needs a public one of the
				// matching shape.
				Constructor<T> constructor = m_class.getConstructor(int.class, String.class);
				return constructor.newInstance(resultSet.getInt(m_id), resultSet.getString(m_name));
			} else {
				Constructor<T> constructor = m_class.getConstructor(String.class, String.class);
				return constructor.newInstance(resultSet.getString(m_id), resultSet.getString(m_name));
			}
		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
