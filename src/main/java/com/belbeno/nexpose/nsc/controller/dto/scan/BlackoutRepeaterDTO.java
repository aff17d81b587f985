/*
 * Wraps one scheduler Repeater as a blackout entry; ScanBlackoutDTO keeps a list of these.
 */
package com.belbeno.nexpose.nsc.controller.dto.scan;

import com.belbeno.scheduler.Repeater;

public class BlackoutRepeaterDTO
{
    private Repeater m_repeater;

    public BlackoutRepeaterDTO()
    {
    }

    public BlackoutRepeaterDTO(Repeater repeater)
    {
        m_repeater = repeater;
    }

    public Repeater getRepeater()
    {
        return m_repeater;
    }

    public void setRepeater(Repeater repeater)
    {
        m_repeater = repeater;
    }
}
