package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.assembler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.RepeatBlackoutSettingsResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.ScanBlackoutResource;
import com.belbeno.nexpose.scan.BlackoutRepeater;
import com.belbeno.scheduler.Blackout;
import com.belbeno.scheduler.Repeater;
import com.belbeno.scheduler.ScheduleType;

import java.lang.reflect.Proxy;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/**
 * The scan blackouts of a site as the v2.1 API takes and gives them: a start in the blackout's own
 * wall-clock time, a duration in minutes and an optional repeat, kept by the scheduler as repeaters.
 */
class BlackoutConfigurationAssemblerTest
{
    private static final HttpServletRequest REQUEST = (HttpServletRequest) Proxy.newProxyInstance(
        BlackoutConfigurationAssemblerTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> null);

    private static ScanBlackoutResource blackout(String start, String zone, Integer minutes, String type, int interval)
    {
        ScanBlackoutResource resource = new ScanBlackoutResource();
        resource.setEnabled(true);
        // the page sends the wall-clock time of the blackout's zone as if it were UTC
        resource.setStartDate(Instant.parse(start).toEpochMilli());
        resource.setTimezone(zone);
        resource.setDuration(minutes);
        if (type != null)
        {
            RepeatBlackoutSettingsResource repeat = new RepeatBlackoutSettingsResource();
            repeat.setType(type);
            repeat.setInterval(interval);
            resource.setRepeatBlackoutSettings(repeat);
        }
        return resource;
    }

    @Test
    void keepsTheBlackoutsInTheirZoneAndReadsThemBack()
    {
        BlackoutConfigurationAssembler assembler = new BlackoutConfigurationAssembler();
        List<ScanBlackoutResource> posted = List.of(blackout("2030-06-01T22:00:00Z", "America/New_York", 90, "weekly", 2),
            blackout("2030-01-15T03:30:00Z", "Europe/Berlin", null, null, 0));
        Blackout stored = assembler.toBlackout(posted);

        List<Repeater> repeaters = new ArrayList<>();
        for (Iterator<Repeater> it = stored.getRepeaters(); it.hasNext();)
            repeaters.add(it.next());
        assertEquals(2, repeaters.size());
        BlackoutRepeater weekly = (BlackoutRepeater) repeaters.get(0);
        // 22:00 in New York in June is 02:00 UTC the next day
        assertEquals(Instant.parse("2030-06-02T02:00:00Z"), weekly.getStartTime().toInstant());
        assertEquals(90 * 60000L, weekly.getMaxExecutionMS());
        assertEquals(ScheduleType.WEEKLY, ScheduleType.parseCode(weekly.getRepeater().getScheduleType()));
        assertEquals(2, weekly.getRepeater().getInterval());
        assertEquals("America/New_York", weekly.getTimezoneID().toString());
        assertEquals(Instant.parse("2030-01-15T02:30:00Z"), repeaters.get(1).getStartTime().toInstant());

        List<ScanBlackoutResource> shown = new ArrayList<>(assembler.toResource(stored, REQUEST));
        assertEquals(Instant.parse("2030-06-01T22:00:00Z").toEpochMilli(), shown.get(0).getStartDate().longValue());
        assertEquals(90, shown.get(0).getDuration().intValue());
        assertEquals("weekly", shown.get(0).getRepeatBlackoutSettings().getType());
        assertEquals(2, shown.get(0).getRepeatBlackoutSettings().getInterval());
        assertTrue(shown.get(0).isEnabled());
        assertEquals(Instant.parse("2030-01-15T03:30:00Z").toEpochMilli(), shown.get(1).getStartDate().longValue());
        assertNull(shown.get(1).getRepeatBlackoutSettings());
        assertNull(shown.get(1).getDuration());
        assertEquals("Europe/Berlin", shown.get(1).getTimezone());
    }

    @Test
    void readsAStartWithoutZoneAsUtcAndShortDurationsAsNone()
    {
        BlackoutConfigurationAssembler assembler = new BlackoutConfigurationAssembler();
        ScanBlackoutResource posted = blackout("2030-03-01T10:15:00Z", null, 0, "daily", 1);
        posted.setEnabled(false);
        BlackoutRepeater repeater = assembler.toRepeater(posted);
        assertEquals(Instant.parse("2030-03-01T10:15:00Z"), repeater.getStartTime().toInstant());
        assertEquals("GMT", repeater.getTimezoneID().toString());
        assertFalse(repeater.isEnabled());

        ScanBlackoutResource shown = assembler.toResource(repeater);
        assertNull(shown.getDuration());
        assertFalse(shown.isEnabled());
        assertEquals(Instant.parse("2030-03-01T10:15:00Z").toEpochMilli(), shown.getStartDate().longValue());
        assertFalse(assembler.toBlackout(null).getRepeaters().hasNext());
    }
}
