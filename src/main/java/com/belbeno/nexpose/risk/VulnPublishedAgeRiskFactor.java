package com.belbeno.nexpose.risk;

import com.belbeno.util.TimeUtils;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Factor yielding the age in days of a vulnerability reference.
 */
@XmlRootElement(name="vulnPublishedAge")
public class VulnPublishedAgeRiskFactor extends VulnerabilityRiskFactor
{

    /**
     * Temporal property factor
     * 
     * @see com.belbeno.nexpose.risk.RiskFactor#isTemporal()
     */
    @Override
    public boolean isTemporal()
    {
        // Depends on the time basis, so the score changes as days pass without new data.
        return true;
    }

    /**
     * Factor yielding the age in days of a vulnerability reference, from its
     * publication date (or the date it was added, if unknown) to the time basis.
     */
    @Override
    protected float calculateRisk(RiskUpdateContext riskUpdateContext, VulnerabilityRiskContext vulnCtx)
    {
        // Both calendars use UTC so the elapsed-day count does not depend on the server's time
        // zone.
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        long referenceDate = vulnCtx.getVulnerability().getDatePublished();
        
        // -1 marks an unknown publication date
        if ( referenceDate == -1L ) 
        {
            // Only exactly -1 triggers the fallback; other values, including 0, are used as given.
            referenceDate = vulnCtx.getVulnerability().getDateAdded();
        }
        
        GregorianCalendar bd = new GregorianCalendar();
        bd.setTimeZone( timeZone );
        bd.setTimeInMillis( referenceDate );
        
        long vBasisMS = riskUpdateContext.getTimeBasis();
        
        GregorianCalendar vd = new GregorianCalendar();
        vd.setTimeZone( timeZone );
        vd.setTimeInMillis( vBasisMS );

        return TimeUtils.getElapsedDays( bd, vd );
    }
}
