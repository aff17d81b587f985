package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.validator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.RepeatScanSettingsResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.ScanScheduleResource;

import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;

/**
 * A site's scan schedules as the API posts them: start date, template, duration and repeat
 * settings each checked, every problem reported as a field error.
 */
class ScanSchedulesResourceValidatorTest {

    private static ScanScheduleResource schedule(Date start, String templateID, Integer maxDuration,
            String repeatType, int interval, String behavior) {
        ScanScheduleResource schedule = new ScanScheduleResource();
        schedule.setStartDate(start);
        schedule.setScanTemplateID(templateID);
        schedule.setMaxScanDuration(maxDuration);
        if (repeatType != null) {
            RepeatScanSettingsResource repeat = new RepeatScanSettingsResource();
            repeat.setType(repeatType);
            repeat.setInterval(interval);
            repeat.setRepeatBehavior(behavior);
            schedule.setRepeatScanSettings(repeat);
        }
        return schedule;
    }

    private static BindingResult validate(ScanScheduleResource schedule) {
        BindingResult result = new BeanPropertyBindingResult(schedule, "ScanScheduleResource");
        new ScanSchedulesResourceValidator().validate(schedule, result);
        return result;
    }

    private static Set<String> errorFields(ScanScheduleResource schedule) {
        return validate(schedule).getFieldErrors().stream().map(FieldError::getField).collect(Collectors.toSet());
    }

    @Test
    void acceptsValidSchedulesAndRejectsEachBadField() {
        assertTrue(errorFields(schedule(new Date(), "full-audit", 120, "monthly-date", 1, "restart-scan")).isEmpty());
        // a repeating schedule may leave out its start date, a one-off one may leave out the rest
        assertTrue(errorFields(schedule(null, null, null, "daily", 999, "resume-scan")).isEmpty());
        assertTrue(errorFields(schedule(new Date(), null, ScanSchedulesResourceValidator.MAX_SCAN_DURATION, null, 0, null)).isEmpty());

        assertEquals(Set.of("scanTemplateID", "maxScanDuration", "repeatScanSettings.interval",
                "repeatScanSettings.type", "repeatScanSettings.repeatBehavior"),
                errorFields(schedule(null, "  ", 100000, "yearly", 1000, "pause-scan")));
        assertEquals(Set.of("startDate", "maxScanDuration"), errorFields(schedule(null, "t", 0, null, 0, null)));
        assertEquals(Set.of("repeatScanSettings.interval", "repeatScanSettings.repeatBehavior"),
                errorFields(schedule(new Date(), "t", 5, "hourly", 0, null)));
    }

    @Test
    void namesTheAcceptedValuesInItsMessages() {
        FieldError duration = validate(schedule(new Date(), "t", 100000, null, 0, null)).getFieldError("maxScanDuration");
        assertArrayEquals(new Object[] {"1", "99999"}, duration.getArguments());
        FieldError type = validate(schedule(new Date(), "t", 5, "yearly", 1, "resume-scan")).getFieldError("repeatScanSettings.type");
        assertEquals(Arrays.asList("hourly", "daily", "weekly", "monthly-date", "monthly-day"), Arrays.asList(type.getArguments()));

        BindingResult collection = new BeanPropertyBindingResult(new Object(), "schedule");
        new ScanSchedulesResourceValidator().validate(new Object(), collection);
        assertEquals("site-config-scan-config.errorcode_invalid_schedule", collection.getGlobalError().getCode());
    }
}
