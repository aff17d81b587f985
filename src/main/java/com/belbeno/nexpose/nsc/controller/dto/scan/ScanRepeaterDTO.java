/*
 * Wraps one Repeater as an entry of a schedule's repeater list; the no-argument constructor leaves
 * it null until setRepeater runs.
 */
package com.belbeno.nexpose.nsc.controller.dto.scan;

import com.belbeno.scheduler.Repeater;

public class ScanRepeaterDTO{
    private Repeater m_repeater;

    public ScanRepeaterDTO() {
    }

    public ScanRepeaterDTO(Repeater repeater) {
        m_repeater = repeater;
    }


    public Repeater getRepeater() {
        return m_repeater;
    }

    public void setRepeater(Repeater repeater) {
        m_repeater = repeater;
    }
}
