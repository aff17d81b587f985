/*
 * Holds two on/off switches and five per-level risk modifiers. Every modifier setter rounds its
 * value to three decimals through formatValue, and isValid checks a whole config against fixed
 * bounds and a non-decreasing order of levels. equals and hashCode cover the same seven fields, so
 * configs with matching settings compare equal and hash alike.
 */
package com.belbeno.nexpose.risk;

import java.math.BigDecimal;

/**
 * Risk modifier configuration.
 */
public class RiskConfig
{
    /**
     * Bounds used by isValid: each modifier must satisfy MIN < value <= MAX, so zero is rejected
     * and MAX itself is accepted.
     */
    public final static double MIN = 0.00d;
    public final static double MAX = 1000000000.00d;
    
    private boolean m_includeRiskModifier;
    private boolean m_modifyRiskScoresOnScan;
    /**
     * Modifier fields hold values already rounded by formatValue, because every setter passes
     * through it; they default to 0.0.
     */
    private double m_veryHighRiskModifier;
    private double m_highRiskModifier;
    private double m_mediumRiskModifier;
    private double m_lowRiskModifier;
    private double m_veryLowRiskModifier;
    
    public boolean isIncludeRiskModifier()
    {
        return m_includeRiskModifier;
    }
    
    public void setIncludeRiskModifier(boolean includeRiskModifier)
    {
        m_includeRiskModifier = includeRiskModifier;
    }
    
    public boolean isModifyRiskScoresOnScan()
    {
        return m_modifyRiskScoresOnScan;
    }
    
    public void setModifyRiskScoresOnScan(boolean modifyRiskScoresOnScan)
    {
        m_modifyRiskScoresOnScan = modifyRiskScoresOnScan;
    }
    
    public double getVeryHighRiskModifier()
    {
        return m_veryHighRiskModifier;
    }
    
    /**
     * The stored value is rounded by formatValue, e.g. 2.5006 becomes 2.501; the other modifier
     * setters behave the same way.
     */
    public void setVeryHighRiskModifier(double veryHighRiskModifier)
    {
        m_veryHighRiskModifier = formatValue(veryHighRiskModifier);
    }

    public double getHighRiskModifier()
    {
        return m_highRiskModifier;
    }
    
    public void setHighRiskModifier(double highRiskModifier)
    {
        m_highRiskModifier = formatValue(highRiskModifier);
    }

    public double getMediumRiskModifier()
    {
        return m_mediumRiskModifier;
    }
    
    public void setMediumRiskModifier(double mediumRiskModifier)
    {
        m_mediumRiskModifier = formatValue(mediumRiskModifier);
    }

    public double getLowRiskModifier()
    {
        return m_lowRiskModifier;
    }
    
    public void setLowRiskModifier(double lowRiskModifier)
    {
        m_lowRiskModifier = formatValue(lowRiskModifier);
    }

    public double getVeryLowRiskModifier()
    {
        return m_veryLowRiskModifier;
    }
    
    public void setVeryLowRiskModifier(double veryLowRiskModifier)
    {
        m_veryLowRiskModifier = formatValue(veryLowRiskModifier);
    }

    /**
     * Requires a non-null config. A freshly built config fails here because all modifiers default
     * to 0.0, which is not above MIN.
     */
    public static boolean isValid(RiskConfig config)
    {
        // Get the values
        double vh = config.getVeryHighRiskModifier();
        double h = config.getHighRiskModifier();
        double m = config.getMediumRiskModifier();
        double l = config.getLowRiskModifier();
        double vl = config.getVeryLowRiskModifier();
        
        // Check lower bound and upper bound
        if (vl <= MIN)
            return false;
        
        if (vl > MAX)
            return false;

        if (l <= MIN)
            return false;
        
        if (l > MAX)
            return false;
        
        if (m <= MIN)
            return false;
        
        if (m > MAX)
            return false;
        
        if (h <= MIN)
            return false;
        
        if (h > MAX)
            return false;
        
        if (vh <= MIN)
            return false;
        
        if (vh > MAX)
            return false;
        
        // Check user bounds
        if ((vl - l) > 0.0001) // Very low can't more than 0.0001 over low, take floating precision into account
            return false;
        
        // Together these checks require very low <= low <= medium <= high <= very high, each step
        // allowing 0.0001 of slack: equal values pass, while low 1.001 over medium 1.000 fails
        // because the difference exceeds 0.0001.
        if ((l - m) > 0.0001) // Low can't more than 0.0001 over medium, take floating precision into account
            return false;
        
        if ((m - h) > 0.0001) // Medium can't (really) be higher than high
            return false;
        
        if ((h - vh) > 0.0001) // High can't (really) be higher than very high
            return false;
        
        // Reached only when every modifier is in range and no level is more than 0.0001 above the
        // next one up.
        return true;
    }
    
    @Override
    public int hashCode()
    {
        // Mixes the fields the way Double.hashCode and Boolean.hashCode do (1231 for true, 1237
        // for false), covering the same seven fields as equals so the two stay consistent.
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(m_highRiskModifier);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + (m_includeRiskModifier ? 1231 : 1237);
        result = prime * result + (m_modifyRiskScoresOnScan ? 1231 : 1237);
        temp = Double.doubleToLongBits(m_lowRiskModifier);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(m_mediumRiskModifier);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(m_veryHighRiskModifier);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(m_veryLowRiskModifier);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RiskConfig other = (RiskConfig) obj;
        // Doubles are compared by bit pattern, so NaN equals NaN while 0.0 and -0.0 differ,
        // matching how hashCode treats them.
        if (Double.doubleToLongBits(m_highRiskModifier) != Double.doubleToLongBits(other.m_highRiskModifier))
            return false;
        if (m_includeRiskModifier != other.m_includeRiskModifier)
            return false;
        if (m_modifyRiskScoresOnScan != other.m_modifyRiskScoresOnScan)
            return false;
        if (Double.doubleToLongBits(m_lowRiskModifier) != Double.doubleToLongBits(other.m_lowRiskModifier))
            return false;
        if (Double.doubleToLongBits(m_mediumRiskModifier) != Double.doubleToLongBits(other.m_mediumRiskModifier))
            return false;
        if (Double.doubleToLongBits(m_veryHighRiskModifier) != Double.doubleToLongBits(other.m_veryHighRiskModifier))
            return false;
        if (Double.doubleToLongBits(m_veryLowRiskModifier) != Double.doubleToLongBits(other.m_veryLowRiskModifier))
            return false;
        return true;
    }

    /**
     * new BigDecimal(double) takes the exact binary value, which is then rounded HALF_UP to three
     * places: 2.5004 gives 2.5 and 2.5006 gives 2.501.
     */
    private static double formatValue(double value)
    {
        BigDecimal b = new BigDecimal(value);
        b = b.setScale(3, BigDecimal.ROUND_HALF_UP);
        return b.doubleValue();
    }

}
