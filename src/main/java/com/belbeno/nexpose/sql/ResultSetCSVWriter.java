/*
 * Streams a JDBC result set as CSV: one header row of column names, then one row per record with
 * every cell written as text. Output goes through a buffered UTF-8 writer handed to the CSV base
 * class, whose cell and endRow calls build each line.
 */
package com.belbeno.nexpose.sql;

import com.belbeno.csv.CSVWriter;
import com.belbeno.nexpose.report.ReportGenerator;
import com.belbeno.nexpose.report.ReportInterruptException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Streams a ResultSet to a CSV file
 */
public class ResultSetCSVWriter extends CSVWriter implements IResultSetWriter
{
	public ResultSetCSVWriter(OutputStream stream) throws UnsupportedEncodingException
	{
		// Encoding is fixed to UTF-8 rather than the platform default.
		super(new BufferedWriter(new OutputStreamWriter(stream, "UTF-8")));
	}

	@Override
	public void write(ResultSet resultSet) throws SQLException, IOException, ReportInterruptException
	{
		ResultSetMetaData metaData = resultSet.getMetaData();
		int columnCount = metaData.getColumnCount();

		// print out the column names
		for (int i = 1; i <= columnCount; i++)
			cell(metaData.getColumnName(i));
		endRow();

		// print out the rows
		while (resultSet.next())
		{
			// Checked once per row, so a long export can be stopped between rows by the interrupt
			// exception this call may throw.
			ReportGenerator.checkInterrupted();

			for (int i = 1; i <= columnCount; i++)
			{
				// Boolean and bit columns become true or false via getBoolean; every other type
				// uses getString, so a SQL NULL there reaches cell as null.
				switch (metaData.getColumnType(i))
				{
					case Types.BOOLEAN:
					case Types.BIT:
						cell(Boolean.toString(resultSet.getBoolean(i)));
						break;
					default:
						cell(resultSet.getString(i));
						break;
				}
			}
			endRow();
		}
	}

}
