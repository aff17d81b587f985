package com.belbeno.nexpose.nse;

import com.belbeno.nexpose.scan.RunnableScanConfig;
import com.belbeno.scheduler.IJob;
import com.belbeno.scheduler.Schedule;

/**
 * A scheduled scan: the configuration that is scanned each time the schedule comes due.
 */
public class ScanJob implements IJob
{
    private final RunnableScanConfig<?> m_scanConfig;
    private final Schedule m_schedule;

    public ScanJob(RunnableScanConfig<?> scanConfig, Schedule schedule)
    {
        if (scanConfig == null)
            throw new IllegalArgumentException("The scan configuration cannot be null.");
        m_scanConfig = scanConfig;
        m_schedule = schedule;
    }

    /**
     * @return the configuration that is scanned.
     */
    public RunnableScanConfig<?> getScanConfig()
    {
        return m_scanConfig;
    }

    @Override
    public Schedule getSchedule()
    {
        return m_schedule;
    }

    @Override
    public String getUniqueID()
    {
        return "ScanJob-" + m_scanConfig.getSiloID() + "-" + m_scanConfig.getID();
    }

    @Override
    public String getDisplayName()
    {
        return "Scan: " + m_scanConfig.getName();
    }
}
