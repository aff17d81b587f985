package com.belbeno.nexpose.nsc.controller;

/**
 * Enumeration used for organizing the user preferences for the risk score
 * calculation and risk strategy usage tables.
 *
 * If the user does not pass sorting options, each table sorts by its default
 * column in descending order.
 */
public enum RiskStrategyUsageColumnSort implements IColumnSort
{
	/**
	 * Defaults use the form "column:direction" with a back-end name from
	 * RiskStrategyUsageColumnMappings. Here "-1" gives the descending default that the type
	 * comment describes.
	 */
	RISK_SCORE_CALCULATION_TABLE("riskScoreCalculationTable", "start_date:-1"),
	RISK_STRATEGY_USAGE_TABLE("riskStrategyUsageTable", "modified_date:-1"), ;

	private final String m_tableName;
	private final String m_defaultColumns;

	@Override
	public String getTableName()
	{
		return m_tableName;
	}

	@Override
	public String getDefaultColumnSort()
	{
		return m_defaultColumns;
	}

	/**
	 * Constructor
	 * 
	 * @param tableName
	 *            The table name
	 * @param defaultColumns
	 *            The default columns
	 */
	RiskStrategyUsageColumnSort(String tableName, String defaultColumns)
	{
		m_tableName = tableName;
		m_defaultColumns = defaultColumns;
	}
}
