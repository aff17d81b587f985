/*
 * Holds the list of blackout repeaters for a scan.
 */
package com.belbeno.nexpose.nsc.controller.dto.scan;

import java.util.ArrayList;
import java.util.List;

public class ScanBlackoutDTO
{
    /**
     * Starts as an empty list so addRepeater works on a new object; after setRepeaters(null),
     * addRepeater throws a NullPointerException.
     */
    private List<BlackoutRepeaterDTO> m_repeaters = new ArrayList<>();

    public ScanBlackoutDTO()
    {

    }

    public List<BlackoutRepeaterDTO> getRepeaters()
    {
        return m_repeaters;
    }

    /**
     * Keeps the caller's list itself, so later changes to it show here.
     */
    public void setRepeaters(List<BlackoutRepeaterDTO> repeaters)
    {
        m_repeaters = repeaters;
    }

    public void addRepeater(BlackoutRepeaterDTO repeater) {
        m_repeaters.add(repeater);
    }
}
