/*
 * Collects a result set into memory as a ResultSetSummary: column names become headers, then each
 * row becomes a list of strings. Callers read the result through getResultSetSummary after write
 * returns; close drops the reference, so getResultSetSummary returns null afterwards.
 */
package com.belbeno.nexpose.sql;

import com.belbeno.nexpose.report.ReportGenerator;
import com.belbeno.nexpose.report.ReportInterruptException;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the contents of a {@link java.sql.ResultSet} summary into a {@link ResultSetSummary} object and encapsulates
 * the {@link ResultSetSummary} object.
 */
public class ResultSetSummaryWriter implements IResultSetWriter, AutoCloseable
{
	private ResultSetSummary m_resultSetSummary = new ResultSetSummary();

	public ResultSetSummary getResultSetSummary()
	{
		return m_resultSetSummary;
	}

	@Override
	public void close()
	{
		// Releases the collected rows; after this, write would have no summary to add to.
		m_resultSetSummary = null;
	}

	@Override
	public void write(ResultSet resultSet) throws SQLException, IOException, ReportInterruptException
	{
		ResultSetMetaData metaData = resultSet.getMetaData();
		int columnCount = metaData.getColumnCount();

		// collect the column names
		for (int i = 1; i <= columnCount; i++)
			m_resultSetSummary.addHeader(metaData.getColumnName(i));

		// collect the rows
		while (resultSet.next())
		{
			// Checked once per row so a long collection can be interrupted between rows.
			ReportGenerator.checkInterrupted();

			// Sized to the column count because each row gets exactly one value per column, in
			// column order.
			List<String> rowValues = new ArrayList<String>(columnCount);

			for (int i = 1; i <= columnCount; i++)
			{
				// Same conversion as the CSV writer: boolean and bit columns become true or false,
				// others come from getString.
				switch (metaData.getColumnType(i))
				{
					case Types.BOOLEAN:
					case Types.BIT:
						rowValues.add(Boolean.toString(resultSet.getBoolean(i)));
						break;
					default:
						rowValues.add(resultSet.getString(i));
						break;
				}
			}

			m_resultSetSummary.addRow(rowValues);
		}
	}
}
