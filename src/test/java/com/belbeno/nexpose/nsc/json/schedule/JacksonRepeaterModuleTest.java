package com.belbeno.nexpose.nsc.json.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.net.IPAddress;
import com.belbeno.nexpose.scan.BlackoutRepeater;
import com.belbeno.nexpose.scan.ScanRepeater;
import com.belbeno.nexpose.scan.ScanRepeaterType;
import com.belbeno.scheduler.Repeater;
import com.belbeno.scheduler.ScheduleType;

import java.time.Instant;
import java.util.List;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

/**
 * Schedules and blackouts as the console's pages post them in JSON, read into the repeaters that
 * the scheduler runs.
 */
class JacksonRepeaterModuleTest
{
    private final ObjectMapper m_mapper = new ObjectMapper().registerModule(new JacksonRepeaterModule());

    @Test
    void readsScanSchedulesInTheirZoneAndBlackouts() throws Exception
    {
        ScanRepeater schedule = (ScanRepeater) m_mapper.readValue("{\"scanName\":\"weekly\",\"scheduleType\":\"W\",\"enabled\":true,\"interval\":2,"
            + "\"timeZone\":\"America/New_York\",\"startTime\":\"20300601T083000.000Z\",\"maxExecutionMS\":3600000,"
            + "\"template\":\"full-audit\",\"engine\":4,\"scanWindowEndStatusCode\":\"SCAN_REPEAT_TYPE_CONTINUE\","
            + "\"includedTargets\":[\"10.0.0.1\",null],\"excludedAssetGroups\":[\"7\"]}", Repeater.class);
        // the wall-clock time is kept in the schedule's zone: 08:30 in New York is 12:30 UTC
        assertEquals(Instant.parse("2030-06-01T12:30:00Z"), schedule.getStartTime().toInstant());
        assertEquals(ScheduleType.WEEKLY, ScheduleType.parseCode(schedule.getRepeater().getScheduleType()));
        assertEquals(2, schedule.getInterval());
        assertEquals(3600000L, schedule.getMaxExecutionMS());
        assertEquals("full-audit", schedule.getTemplate());
        assertEquals(4, schedule.getEngine().getID());
        assertEquals("America/New_York", schedule.getTimezoneID().getID());
        assertEquals(ScanRepeaterType.SCAN_REPEAT_TYPE_CONTINUE, schedule.getScanWindowEndStatusCode());
        assertTrue(schedule.getHosts().contains(new IPAddress("10.0.0.1")));
        assertEquals(List.of("7"), schedule.getExcludedAssetGroups());

        Repeater blackout = m_mapper.readValue("{\"scheduleType\":\"D\",\"enabled\":false,\"interval\":1,"
            + "\"timeZone\":\"UTC\",\"startTime\":1900000000000}", Repeater.class);
        assertTrue(blackout instanceof BlackoutRepeater);
        assertFalse(blackout.isEnabled());
        assertEquals(1900000000000L, blackout.getStartTime().getTimeInMillis());
    }
}
