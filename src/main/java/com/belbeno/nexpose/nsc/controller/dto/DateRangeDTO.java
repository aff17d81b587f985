package com.belbeno.nexpose.nsc.controller.dto;

import com.belbeno.nexpose.scan.ScanRepository;

/**
 * A start and finish time, in milliseconds since the epoch. A missing range or time is null.
 */
public class DateRangeDTO {
    private Long m_startTime;
    private Long m_finishTime;

    public DateRangeDTO(ScanRepository.DateRange range) {
        if (range != null) {
            m_startTime = range.getStartTime() == null ? null : range.getStartTime().getTime();
            m_finishTime = range.getFinishTime() == null ? null : range.getFinishTime().getTime();
        }
    }

    public Long getStartTime() {
        return m_startTime;
    }

    public Long getFinishTime() {
        return m_finishTime;
    }
}
