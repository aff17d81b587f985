package com.belbeno.util;

import java.util.Comparator;

/**
 * Orders display time zones by their offset from UTC at a given time, then by ID.
 */
public class DisplayTimeZoneComparator implements Comparator<DisplayTimeZone>
{
    private final long m_time;

    /**
     * @param time The time (milliseconds since the epoch) at which the offsets are taken, so that
     *        daylight saving time counts.
     */
    public DisplayTimeZoneComparator(long time)
    {
        m_time = time;
    }

    @Override
    public int compare(DisplayTimeZone first, DisplayTimeZone second)
    {
        int order = Integer.compare(first.getTimeZone().getOffset(m_time), second.getTimeZone().getOffset(m_time));
        return order != 0 ? order : first.getTimeZoneID().compareTo(second.getTimeZoneID());
    }
}
