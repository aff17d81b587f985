package com.belbeno.nexpose.risk;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nexpose.tenant.ISiloJob;
import com.belbeno.scheduler.HourlyRepeater;
import com.belbeno.scheduler.Schedule;

import java.util.GregorianCalendar;

/**
 * Job that gets scheduled to update the temporal values for risk scores.
 */
public class RiskUpdateJob implements ISiloJob
{
    private SiloID m_siloID;
    private Schedule m_schedule;
    
    public RiskUpdateJob(SiloID siloID)
    {
        // Start at midnight today in the JVM's default time zone, so runs are anchored to midnight
        // rather than to when the job was built.
        GregorianCalendar startDate = new GregorianCalendar();
        startDate.set(GregorianCalendar.HOUR_OF_DAY, 0);
        startDate.set(GregorianCalendar.MINUTE, 0);
        startDate.set(GregorianCalendar.SECOND, 0);
        startDate.set(GregorianCalendar.MILLISECOND, 0);
        // Fires every 24 hours; the handler reads the day interval property and skips the other days.
        HourlyRepeater repeat = new HourlyRepeater(startDate, 24);
        repeat.setEnabled(true);
        m_schedule = new Schedule(repeat);
        m_siloID = siloID;
    }
    
    /* (non-Javadoc)
     * @see com.belbeno.scheduler.IJob#getSchedule()
     */
    @Override
    public Schedule getSchedule()
    {
        return m_schedule;
    }

    /* (non-Javadoc)
     * @see com.belbeno.scheduler.IJob#getUniqueID()
     */
    @Override
    public String getUniqueID()
    {
        return "RiskUpdateJob-"+getSiloID().toString();
    }

    /* (non-Javadoc)
     * @see com.belbeno.scheduler.IJob#getDisplayName()
     */
    @Override
    public String getDisplayName()
    {
        return "Temporal risk score updater-"+getSiloID().toString();
    }

    /* (non-Javadoc)
     * @see com.belbeno.nexpose.tenant.ISiloJob#getSiloID()
     */
    @Override
    public SiloID getSiloID()
    {
        return m_siloID;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return getUniqueID().hashCode();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object obj )
    {
        if ( !(obj instanceof RiskUpdateJob) )
            return false;
        
        // Equality by silo ID only, matching hashCode, whose unique ID is built from that same
        // silo ID.
        return getSiloID().equals( ((RiskUpdateJob)obj).getSiloID() );
    }
}
