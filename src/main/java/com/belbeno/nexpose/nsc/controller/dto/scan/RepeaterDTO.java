/*
 * Wraps one scheduler Repeater so it can be passed around as a DTO and filled through a setter.
 */
package com.belbeno.nexpose.nsc.controller.dto.scan;

import com.belbeno.scheduler.Repeater;

public class RepeaterDTO
{
    private Repeater m_repeater;

    public RepeaterDTO()
    {
    }

    public RepeaterDTO(Repeater repeater)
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
