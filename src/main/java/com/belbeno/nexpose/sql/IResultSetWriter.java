package com.belbeno.nexpose.sql;

import com.belbeno.nexpose.report.ReportInterruptException;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Interface for writing result sets to a stream
 */
public interface IResultSetWriter
{
	/**
	 * The implementations here move the cursor forward with next() and never close the result set,
	 * so closing it stays with the caller.
	 */
	public void write(ResultSet resultSet) throws SQLException, IOException, ReportInterruptException;
}
