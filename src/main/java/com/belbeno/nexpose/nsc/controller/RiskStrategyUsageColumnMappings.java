package com.belbeno.nexpose.nsc.controller;

/**
 * Enumeration class that keeps track of the mapping relationships for back end
 * column names to front end column names within the data table.
 */
public enum RiskStrategyUsageColumnMappings implements IColumnMapping
{
	/**
	 * Each constant holds the export label key, the column name the table sends, and the back-end
	 * column used in sort criteria. Both risk tables share this set, so a column added here can be
	 * sorted in both.
	 */
	RISK_STRATEGY_NAME("riskStrategyExportName.label", "riskStrategy", "risk_model_name"),
	RISK_STRATEGY_START_DATE("riskStrategyStartDateExportName.label", "startDate", "start_date"),
	RISK_STRATEGY_END_DATE("riskStrategyEndDateExportName.label", "endDate", "end_date"),
	RISK_STRATEGY_STATUS("riskStrategyStatusExportName.label", "status", "status"),
	RISK_STRATEGY_MODIFIED_DATE("riskStrategyModifiedDateExportName.label", "modifiedDate", "modified_date"),
	RISK_STRATEGY_MODIFIED_BY("riskStrategyModifiedByExportName.label", "modifiedBy", "modified_by"),
	RISK_STRATEGY_RECALCULATION_DURATION("riskStrategyRecalculationDurationExportName.label", "recalculationDuration",
			"recalculation_duration");

	private final String m_exportKey;
	private final String m_frontEndColumnName;
	private final String m_backEndColumnName;

	/**
	 * Only the export key is deprecated; the two column names still serve the IColumnMapping
	 * lookups.
	 */
	@Deprecated
	public String getExportColumnKey()
	{
		return m_exportKey;
	}

	@Override
	public String getFrontEndColumnName()
	{
		return m_frontEndColumnName;
	}

	@Override
	public String getBackEndColumnName()
	{
		return m_backEndColumnName;
	}

	/**
	 * Enumeration constructor
	 *
	 * @param exportKey
	 *            The export column key
	 * @param frontEndColumnName
	 *            The front end column name
	 * @param backEndColumnName
	 *            The back end column name
	 */
	RiskStrategyUsageColumnMappings(String exportKey, String frontEndColumnName, String backEndColumnName)
	{
		m_exportKey = exportKey;
		m_frontEndColumnName = frontEndColumnName;
		m_backEndColumnName = backEndColumnName;
	}
}
