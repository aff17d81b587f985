package com.belbeno.nexpose.nsc.api.site.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nexpose.scan.ScanRepeater;
import com.belbeno.nexpose.scan.ScanRepeaterType;
import com.belbeno.scheduler.ScheduleType;
import com.belbeno.validation.Validation;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.validation.Errors;

/**
 * A site schedule posted through the API: checked, built into the scan repeater that the scheduler
 * runs, and read back in the schedule's own zone.
 */
class ScheduleRepeaterResourceTest
{
  private static ScheduleRepeaterResource schedule(LocalDateTime start, String type, int interval)
  {
    return new ScheduleRepeaterResource().setName("nightly").setTemplate("full-audit").setEnabled(true)
        .setTimezone("America/New_York").setType(type).setInterval(interval).setStartDate(start)
        .setDuration(90).setResumeInstruction("continue").setEngineID(3)
        .setIncludedTargets(Set.of("10.0.0.0/30"));
  }

  @Test
  void assemblesTheRepeaterInTheSchedulesZoneAndReadsItBack()
  {
    ScheduleRepeaterResource posted = schedule(LocalDateTime.of(2030, 6, 1, 9, 0), "weekly", 2);
    assertTrue(posted.validation().isValid());

    ScanRepeater repeater = posted.assemble();
    // 09:00 New York summer time is 13:00 UTC; 90 minutes are kept in milliseconds
    assertEquals(java.time.Instant.parse("2030-06-01T13:00:00Z"), repeater.getStartTime().getTime().toInstant());
    assertEquals(90 * 60000L, repeater.getMaxExecutionMS());
    assertEquals(ScanRepeaterType.SCAN_REPEAT_TYPE_CONTINUE, repeater.getScanWindowEndStatusCode());
    assertEquals(3, repeater.getEngine().getID());

    ScheduleRepeaterResource shown = new ScheduleRepeaterResource(repeater);
    assertEquals(LocalDateTime.of(2030, 6, 1, 9, 0), shown.getStartDate());
    assertEquals(ScheduleType.WEEKLY, shown.getType());
    assertEquals(2, shown.getInterval());
    assertEquals(90, shown.getDuration());
    assertEquals("nightly", shown.getName());
    assertEquals("full-audit", shown.getTemplate());
    assertEquals(List.of("10.0.0.0 - 10.0.0.3"), shown.getIncludedTargets());
    assertTrue(shown.isEnabled());
  }

  @Test
  void rejectsUnknownValuesBadTargetsAndOneOffSchedulesInThePast()
  {
    Validation<ScheduleRepeaterResource> bad = schedule(LocalDateTime.of(2030, 6, 1, 9, 0), "yearly", 1)
        .setTimezone("Mars/Olympus").setResumeInstruction("pause")
        .setIncludedTargets(Set.of("10.0.0.300")).validation();
    assertFalse(bad.isValid());
    Errors errors = bad.getErrors();
    assertEquals("site.schedule.type.invalid", errors.getFieldError("type").getCode());
    assertEquals("site.schedule.timezone.invalid", errors.getFieldError("timezone").getCode());
    assertEquals("site.schedule.resume.instruction.invalid", errors.getFieldError("resumeInstruction").getCode());
    assertEquals("site.targets.invalid", errors.getFieldError("includedTargets").getCode());

    Errors past = schedule(LocalDateTime.of(2001, 1, 1, 0, 0), "daily", 0).validation().getErrors();
    assertEquals(1, past.getErrorCount());
    assertEquals("scan-config-license.errorcode.adhoc_past", past.getAllErrors().get(0).getCode());
    // the same start is fine for a repeating schedule
    assertTrue(schedule(LocalDateTime.of(2001, 1, 1, 0, 0), "daily", 1).validation().isValid());
  }

  @Test
  void takesBackTheResumeInstructionKeysThatItShows()
  {
    // the message keys that getResumeInstruction gives are posted back as they were shown
    ScanRepeater restart = schedule(LocalDateTime.of(2030, 6, 1, 9, 0), "daily", 1)
        .setResumeInstruction("site.schedule.restart.scan").assemble();
    assertEquals(ScanRepeaterType.SCAN_REPEAT_TYPE_RESTART, restart.getScanWindowEndStatusCode());
    ScanRepeater resume = schedule(LocalDateTime.of(2030, 6, 1, 9, 0), "daily", 1)
        .setResumeInstruction("site.schedule.resume.scan").assemble();
    assertEquals(ScanRepeaterType.SCAN_REPEAT_TYPE_CONTINUE, resume.getScanWindowEndStatusCode());
  }
}
