// Stand-in (stubs/) for the virtualization server's web-service API, which no registry serves.
package com.vmware.vim25;

/**
 * Stand-in for the virtualization server API's options of a wait for updates.
 */
public class WaitOptions
{
    private Integer m_maxWaitSeconds;
    private Integer m_maxObjectUpdates;

    public void setMaxWaitSeconds(Integer maxWaitSeconds)
    {
        m_maxWaitSeconds = maxWaitSeconds;
    }

    public Integer getMaxWaitSeconds()
    {
        return m_maxWaitSeconds;
    }

    public void setMaxObjectUpdates(Integer maxObjectUpdates)
    {
        m_maxObjectUpdates = maxObjectUpdates;
    }

    public Integer getMaxObjectUpdates()
    {
        return m_maxObjectUpdates;
    }
}
