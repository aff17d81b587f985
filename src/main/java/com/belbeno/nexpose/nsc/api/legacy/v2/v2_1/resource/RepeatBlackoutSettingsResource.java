package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import com.google.common.base.MoreObjects;

/**
 * V2 API repeat blackout settings JSON object: how often a blackout repeats.
 */
public class RepeatBlackoutSettingsResource
{
    private int m_interval;

    private String m_type;

    /**
     * Gets the interval for repeating the blackout.
     *
     * @return <code>int</code> value for the interval.
     */
    public int getInterval()
    {
        return m_interval;
    }

    public void setInterval(int interval)
    {
        m_interval = interval;
    }

    /**
     * Gets the type of interval to use, the parse string of a schedule type.
     *
     * @return <code>String</code> value for the type.
     */
    public String getType()
    {
        return m_type;
    }

    public void setType(String type)
    {
        m_type = type;
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                .add("interval", m_interval)
                .add("unit", m_type)
                .toString();
    }
}
