/*
 * Wraps a report configuration as a scheduler job so its schedule can trigger report generation.
 * The job's identity, hash and equality all derive from the configuration's ID, so two jobs built
 * from the same configuration count as one job. The config is held by reference, so the schedule
 * and name are read from it on each call.
 */
package com.belbeno.nexpose.report;

import com.belbeno.scheduler.IJob;
import com.belbeno.scheduler.Schedule;
import com.belbeno.util.ObjectUtils;

public class ReportGenerationJob implements IJob
{
    private ReportConfig m_reportConfig;

    public ReportGenerationJob( ReportConfig reportConfig )
    {
        if (reportConfig == null)
        {
            throw new IllegalArgumentException("Report config cannot be null");
        }
        
        // The schedule is checked only here; if the config's schedule later becomes null,
        // getSchedule returns null.
        if (reportConfig.getSchedule() == null)
        {
            throw new IllegalStateException("Cannot construct ReportGenerationJob if ReportConfig's Schedule is null");
        }
        
        m_reportConfig = reportConfig;
    }

    public ReportConfigID getReportID()
    {
        return m_reportConfig.getID();
    }

    public Schedule getSchedule()
    {
        return m_reportConfig.getSchedule();
    }

    @Override
    public String getUniqueID()
    {
        // Built from the config ID's string form, so it changes only if that ID changes.
        return "ReportGenerationJob-" + m_reportConfig.getID();
    }

    public String getDisplayName()
    {
        return "Report: " + m_reportConfig.getName();
    }

    @Override
    public int hashCode()
    {
        return getReportID().hashCode();
    }
    
    @Override
    public boolean equals( Object o )
    {
        if (!(o instanceof ReportGenerationJob))
        {
            return false;
        }
        
        ReportGenerationJob other = (ReportGenerationJob) o;
        // Two jobs match on config ID alone, ignoring name and schedule, which keeps equals
        // consistent with hashCode.
        return ObjectUtils.equalsOrNull(getReportID(), other.getReportID());
    }
}
