package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.belbeno.nexpose.nsc.api.legacy.v2.Resource;
import com.belbeno.nexpose.nsc.json.date.CustomJSONDateSerializer;

import java.util.Date;

/**
 * The assessment statistics of an asset: its last scan and its risk score.
 */
public class AssetStatisticsResource extends Resource
{
	private Long  m_lastScanID;
	private Date  m_lastScanDate;
	private float m_riskScore;

	@JsonProperty("last_scan_id")
	public Long getLastScanID()
	{
		return m_lastScanID;
	}

	public void setLastScanID(Long lastScanID)
	{
		m_lastScanID = lastScanID;
	}

	@JsonProperty("last_scan_date")
	@JsonSerialize(using = CustomJSONDateSerializer.class)
	public Date getLastScanDate()
	{
		return m_lastScanDate;
	}

	public void setLastScanDate(Date lastScanDate)
	{
		m_lastScanDate = lastScanDate;
	}

	@JsonProperty("risk_score")
	public float getRiskScore()
	{
		return m_riskScore;
	}

	public void setRiskScore(float riskScore)
	{
		m_riskScore = riskScore;
	}
}
