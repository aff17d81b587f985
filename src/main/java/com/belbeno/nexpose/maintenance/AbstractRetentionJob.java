/*
 * Base for per-silo retention jobs: the constructor builds an always-enabled schedule that starts
 * at today's midnight with a 24-hour repeat, and keeps the silo ID. getUniqueID is a fixed prefix
 * plus the silo ID text, and both hashCode and equals use it. So any two of these jobs for the
 * same silo are equal, whatever their subclass, unless getUniqueID is overridden.
 */
package com.belbeno.nexpose.maintenance;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nexpose.tenant.ISiloJob;
import com.belbeno.scheduler.HourlyRepeater;
import com.belbeno.scheduler.Schedule;

import java.util.Calendar;
import java.util.GregorianCalendar;

public abstract class AbstractRetentionJob implements ISiloJob
{
    private Schedule m_schedule;
    private SiloID m_siloID;
    
    public AbstractRetentionJob(SiloID siloID)
    {
        //set schedule for daily retention update, starting at midnight
        GregorianCalendar scheduledStartDate = new GregorianCalendar();
        // Clearing hour, minute, second and millisecond moves the current time back to midnight of
        // today in the default time zone.
        scheduledStartDate.set(Calendar.HOUR_OF_DAY, 0);
        scheduledStartDate.set(Calendar.MINUTE, 0);
        scheduledStartDate.set(Calendar.SECOND, 0);
        scheduledStartDate.set(Calendar.MILLISECOND, 0);
        
        HourlyRepeater repeater = new HourlyRepeater(scheduledStartDate, 24);
        repeater.setEnabled(true); //always enabled
        m_schedule = new Schedule(repeater);
        
        m_siloID = siloID;
    }

    public Schedule getSchedule()
    {
        return m_schedule;
    }

    @Override
    public String getUniqueID()
    {
        // A null silo ID makes this throw, and so hashCode and equals throw too.
        return "AbstractRetentionJob-" + getSiloID().toString();
    }
    
    public String getDisplayName()
    {
        return "Abstract retention updater-" + getSiloID().toString();
    }
    
    @Override
    public SiloID getSiloID()
    {
        return m_siloID;
    }
    
    @Override
    public int hashCode()
    {
        return getUniqueID().hashCode();
    }

    @Override
    public boolean equals(Object e)
    {
        if(!(e instanceof AbstractRetentionJob))
        {
            return false;
        }
        return getUniqueID().equals(((AbstractRetentionJob)e).getUniqueID());
    }
}
