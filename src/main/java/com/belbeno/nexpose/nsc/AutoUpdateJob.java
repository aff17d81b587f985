package com.belbeno.nexpose.nsc;

import com.belbeno.scheduler.IJob;
import com.belbeno.scheduler.Schedule;
import com.belbeno.updater.UpdateConfig;

/**
 * A schedulable job for retrieving auto-updates for the Security Console.
 */
public class AutoUpdateJob
    implements IJob
    {
    // Fields
    private UpdateConfig m_config; // The configuration for this job
    private String m_nscSN; // The NSC's serial number
    
    /**
     * These flags are mutable run state set by the handler. They play no part in equals or
     * hashCode.
     */
    private boolean m_misfire = false;
    private boolean m_running = false;

    /**
     * Constructor
     * @param config The configuration for retrieving updates. Cannot be null.
     * @param nscSN The Security Console's serial number. Cannot be null or empty.
     */
    public AutoUpdateJob(String nscSN, UpdateConfig config)
        {
        // A config without a schedule is rejected because getSchedule returns it as is.
        if (config == null)
            throw new IllegalArgumentException("Config cannot be null");
        m_config = config;
        if (config.getSchedule() == null)
            throw new IllegalArgumentException("schedule cannot be null");
        
        if (nscSN == null || nscSN.length() == 0)
            throw new IllegalArgumentException("nscSN cannot be null or empty");
        m_nscSN = nscSN;
        }
    
    /* (non-Javadoc)
     * @see com.belbeno.scheduler.IJob#getSchedule()
     */
    public Schedule getSchedule()
        {
        return m_config.getSchedule();
        }

    /* (non-Javadoc)
     * @see com.belbeno.scheduler.IJob#getUniqueID()
     */
    public String getUniqueID()
        {
        // Identity comes from the serial number alone. For example, serial "ABC" gives
        // "AutoUpdate-ABC", and equals and hashCode use the same field, so two jobs for one
        // console are equal whatever their config.
        return "AutoUpdate-" + m_nscSN;
        }

    /* (non-Javadoc)
     * @see com.belbeno.scheduler.IJob#getDisplayName()
     */
    public String getDisplayName()
        {
        return "Auto-update retriever";
        }
    
    /**
     * @return The configuration for retrieving updates
     */
    public UpdateConfig getConfig()
        {
        return m_config;
        }
    
    public int hashCode()
        {
        return m_nscSN.hashCode();
        }
    
    public String toString()
        {
        return "Scheduled auto-update job";
        }
    
    public boolean equals(Object other)
        {
        if (!(other instanceof AutoUpdateJob))
            return false;
        AutoUpdateJob j2 = (AutoUpdateJob)other;
        return m_nscSN.equals(j2.m_nscSN);
        }

    /**
     * Set by the handler when a run is postponed because a content update is in progress.
     */
    public void setMisfire(boolean misFire)
    {
        m_misfire = misFire;
    }

    public boolean wasMisfire()
    {
        return m_misfire;
    }

    public void setRunning(boolean running)
    {
        m_running = running;
    }

    public boolean isRunning()
    {
        return m_running;
    }
}
