/*
 * Holds one statistic's key, value and product, bound from JSON under the names statistic-key,
 * statistic-value and product.
 */
package com.belbeno.nexpose.statistics;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Wrapper class for statistic input
 */
public class ExternalStatistic
{
	private String m_statisticValue;
	private String m_statisticKey;
	private String m_product;

	@JsonProperty("statistic-key")
	public void setStatisticKey(String key)
	{
		m_statisticKey = key;
	}
	public String getStatisticKey()
	{
		return m_statisticKey;
	}

	@JsonProperty("statistic-value")
	public void setStatisticValue(String value)
	{
		m_statisticValue = value;
	}
	public String getStatisticValue()
	{
		return m_statisticValue;
	}

	@JsonProperty("product")
	public void setProduct(String product)
	{
		m_product = product;
	}

	/**
	 * Excluded from JSON output, so the product is read in but not written back out.
	 */
	@JsonIgnore
	public String getProduct()
	{
		return m_product;
	}
}
