package com.belbeno.nexpose.sql;

import com.belbeno.nexpose.report.ReportInterruptException;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A ResultSet streamer that does nothing (voids the ResultSet).
 */
public class VoidResultSetWriter implements IResultSetWriter
{
	/**
	 * Reads nothing and leaves the cursor untouched, so the result set is discarded unread.
	 */
	@Override
	public void write(ResultSet resultSet) throws SQLException, IOException, ReportInterruptException
	{
	}
}
