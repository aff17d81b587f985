package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.assembler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.RepeatScanSettingsResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.ScanScheduleResource;
import com.belbeno.nexpose.scan.ScanRepeater;
import com.belbeno.nexpose.scan.ScanRepeaterType;
import com.belbeno.scheduler.MonthlyRepeater;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

/**
 * A v2.1 API scan schedule given in parts (the last day of each month at 23:30) built into the
 * repeater that the scheduler runs, and shown again as the API resource.
 */
class ScanSchedulesResourceAssemblerTest
{
    @Test
    void lastDayOfTheMonthScheduleRunsThereAndReadsBack()
    {
        RepeatScanSettingsResource repeat = new RepeatScanSettingsResource();
        repeat.setExtended(true);
        repeat.setType("monthly-date");
        repeat.setDate("LAST");
        repeat.setHour(23);
        repeat.setMinute(30);
        repeat.setInterval(1);
        repeat.setRepeatBehavior("resume-scan");
        ScanScheduleResource posted = new ScanScheduleResource();
        posted.setEnabled(true);
        posted.setScanTemplateID("full-audit");
        posted.setMaxScanDuration(150);
        posted.setRepeatScanSettings(repeat);

        ScanSchedulesResourceAssembler assembler = new ScanSchedulesResourceAssembler();
        ScanRepeater repeater = assembler.toRepeater(posted, null);
        assertEquals("full-audit", repeater.getTemplate());
        assertEquals(150 * 60000L, repeater.getMaxExecutionMS());
        assertEquals(ScanRepeaterType.SCAN_REPEAT_TYPE_CONTINUE, repeater.getScanWindowEndStatusCode());
        assertTrue(((MonthlyRepeater) repeater.getRepeater()).isIterateOnLast());
        Calendar next = repeater.getRepeater().getNextRunTime();
        for (int run = 0; run < 3; run++)
        {
            assertEquals(next.getActualMaximum(Calendar.DAY_OF_MONTH), next.get(Calendar.DAY_OF_MONTH));
            assertEquals(23, next.get(Calendar.HOUR_OF_DAY));
            assertEquals(30, next.get(Calendar.MINUTE));
            next = repeater.getRepeater().getNextRunTime(next);
        }

        ScanScheduleResource shown = assembler.toResource(repeater);
        assertEquals(Integer.valueOf(150), shown.getMaxScanDuration());
        assertEquals("monthly-date", shown.getRepeatScanSettings().getType());
        assertEquals(1, shown.getRepeatScanSettings().getInterval());
        assertEquals("resume-scan", shown.getRepeatScanSettings().getRepeatBehavior());
        assertNotNull(shown.getNextRunTime());
    }
}
