package com.belbeno.nexpose.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that encapsultates a summary of a {@link java.sql.ResultSet} including headers and rows
 */
public class ResultSetSummary
{
	/**
	 * Headers and rows keep insertion order, and nothing checks row length against the header
	 * count. The getters return these live lists, so changes made by callers show up here.
	 */
	private List<String> m_headers = new ArrayList<String>();
	private List<List<String>> m_rows = new ArrayList<List<String>>();

	public void addHeader(String columnName)
	{
		m_headers.add(columnName);
	}
	public List<String> getHeaders()
	{
		return m_headers;
	}

	public void addRow(List<String> rowValues)
	{
		m_rows.add(rowValues);
	}
	public List<List<String>> getRows()
	{
		return m_rows;
	}
}
