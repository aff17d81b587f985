/*
 * Identifies a pause queue by a silo together with a Quartz job key. equals and hashCode combine
 * both, so the same job key in two silos gives two distinct keys. The name and group are read from
 * the job key.
 */
package com.belbeno.nexpose.scheduler;

import com.belbeno.multitenant.silo.SiloID;

import org.quartz.JobKey;

public class PauseKey {

    private SiloID m_siloID;
    private JobKey m_jobKey;

    /**
     * Neither argument is checked here, but equals and hashCode dereference both fields, so both
     * must be non-null.
     */
    public PauseKey(SiloID siloID, JobKey jobKey) {
        m_siloID = siloID;
        m_jobKey = jobKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        PauseKey pauseKey = (PauseKey) o;

        if (!m_jobKey.equals(pauseKey.m_jobKey)) { return false; }
        if (!m_siloID.equals(pauseKey.m_siloID)) { return false; }

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the two hashes with the usual factor of 31, so the order of the fields affects
        // the result.
        int result = m_siloID.hashCode();
        result = 31 * result + m_jobKey.hashCode();
        return result;
    }

    public String getName() {
        return m_jobKey.getName();
    }

    public String getGroup() { return m_jobKey.getGroup(); }

    public SiloID getSiloID() {
        return m_siloID;
    }
}
