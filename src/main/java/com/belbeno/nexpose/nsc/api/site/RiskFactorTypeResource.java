/*
 * Maps the five site risk factor levels to API names. Each constant wraps a Site.RiskFactorType
 * and is written to JSON as its lowercase constant name. It is read back by a case-insensitive
 * name match that yields null for null or unknown input.
 */
package com.belbeno.nexpose.nsc.api.site;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.belbeno.contracts.Contracts;
import com.belbeno.nexpose.site.Site;

import java.util.Locale;

public enum RiskFactorTypeResource
{
	VERY_HIGH(Site.RiskFactorType.VERY_HIGH), HIGH(Site.RiskFactorType.HIGH), NORMAL(Site.RiskFactorType.NORMAL), LOW(Site.RiskFactorType.LOW), VERY_LOW(Site.RiskFactorType.VERY_LOW);

	private Site.RiskFactorType m_riskFactorType;

    public Site.RiskFactorType getRiskFactorType()
    {
        return m_riskFactorType;
    }


	@JsonValue
	public String getName()
	{
		return name().toLowerCase(Locale.US);
	}


	@JsonCreator
	public static RiskFactorTypeResource fromString(String name)
	{
		if (name != null)
		{
			for (RiskFactorTypeResource riskFactorTypeResource: values())
			{
				// Matching ignores case, so "Very_High", "VERY_HIGH" and "very_high" all resolve
				// to VERY_HIGH.
				if (riskFactorTypeResource.getName().equalsIgnoreCase(name))
				{
					return riskFactorTypeResource;
				}
			}
		}

		return null;
	}


	@Override
	public String toString()
	{
		return getName();
	}


    RiskFactorTypeResource(Site.RiskFactorType riskFactorType)
    {
        m_riskFactorType = Contracts.nonNullValue(riskFactorType, "risk factor");
    }
}
