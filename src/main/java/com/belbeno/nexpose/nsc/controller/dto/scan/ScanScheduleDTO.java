/*
 * Holds an ordered list of repeater wrappers; addScanRepeater appends to whichever list is
 * current, including one passed to setRepeaters.
 */
package com.belbeno.nexpose.nsc.controller.dto.scan;

import java.util.ArrayList;
import java.util.List;

public class ScanScheduleDTO {
    private List<ScanRepeaterDTO> m_repeaters = new ArrayList<ScanRepeaterDTO>();

    public List<ScanRepeaterDTO> getRepeaters() {
        return m_repeaters;
    }

    public void setRepeaters(List<ScanRepeaterDTO> repeaters) {
        this.m_repeaters = repeaters;
    }


    public void addScanRepeater(ScanRepeaterDTO repeater) {
        m_repeaters.add(repeater);
    }

}
