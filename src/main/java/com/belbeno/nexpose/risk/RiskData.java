/*
 * Carries a risk score, date and asset count, optionally with a name, id and per-date score
 * series; equality and hashing use all six fields.
 */
package com.belbeno.nexpose.risk;

import com.belbeno.lang.Pair;

import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Class to hold risk data.
 */
public class RiskData
{
    private float m_riskScore;
    private Date m_date;
    private int m_assetCount;
    private String m_name;
    /**
     * A null id marks the record as empty regardless of score or count: both the three-argument
     * and no-argument constructors leave it null.
     */
    private Long m_id;
    /**
     * The setter stores the caller's list by reference, so later changes to that list show up here
     * and in equals.
     */
    private List<Pair<Date, Float>> m_riskScoreByDate;

    public RiskData(int assetCount, float riskScore, Date date)
    {
        m_assetCount = assetCount;
        m_riskScore = riskScore;
        m_date = date;
    }

    public RiskData(int assetCount, float riskScore, Date date, String name, Long id)
    {
        this(assetCount, riskScore, date);
        m_id = id;
        m_name = name;
    }

    public RiskData()
    {
    }

    public List<Pair<Date, Float>> getRiskScoreByDate()
    {
        return m_riskScoreByDate;
    }

    public void setRiskScoreByDate(List<Pair<Date, Float>> riskScoreByDate)
    {
        m_riskScoreByDate = riskScoreByDate;
    }

    public boolean isEmpty()
    {
        return m_id == null;
    }

    public float getRiskscore()
    {
        return m_riskScore;
    }

    public Date getDate()
    {
        return m_date;
    }

    public String getName()
    {
        return m_name;
    }

    public void setName(String m_name)
    {
        this.m_name = m_name;
    }

    public Long getId()
    {
        return m_id;
    }

    public void setId(Long m_id)
    {
        this.m_id = m_id;
    }

    public int getAssetCount()
    {
        return m_assetCount;
    }
    
    @Override
    public int hashCode()
    {
        // The float and int are boxed, so hashing matches equals below, which compares the score
        // via Float.equals (bit-based, so NaN equals NaN) and the list via List.equals.
        return Objects.hash(m_riskScore, m_date, m_assetCount, m_name, m_id, m_riskScoreByDate);
    }
    
    @Override
    public boolean equals(Object obj)
    {
        // Uses instanceof, so a null argument returns false.
        if (!(obj instanceof RiskData))
        {
            return false;
        }
        
        RiskData other = (RiskData) obj;
        return Objects.equals(m_riskScore, other.m_riskScore) &&
                 Objects.equals(m_date, other.m_date) &&
                 Objects.equals(m_assetCount, other.m_assetCount) &&
                 Objects.equals(m_name, other.m_name) &&
                 Objects.equals(m_id, other.m_id) &&
                 Objects.equals(m_riskScoreByDate, other.m_riskScoreByDate);
    }
}
