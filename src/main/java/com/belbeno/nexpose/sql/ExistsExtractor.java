/*
 * Reports whether a query returned any row by advancing the result set once, without reading any
 * column.
 */
package com.belbeno.nexpose.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class ExistsExtractor implements ResultSetExtractor<Boolean>
{
	@Override
	public Boolean extractData(ResultSet resultSet) throws SQLException, DataAccessException
	{
		// True when a first row exists; an empty result gives false.
		return resultSet.next();
	}

}
