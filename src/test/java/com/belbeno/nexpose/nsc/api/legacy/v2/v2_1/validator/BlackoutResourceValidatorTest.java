package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.RepeatBlackoutSettingsResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.ScanBlackoutResource;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;

/**
 * A site's scan blackouts as the API posts them, checked the way the blackout controller checks
 * them: each problem becomes a field error with its message code.
 */
class BlackoutResourceValidatorTest {

    private static ScanBlackoutResource blackout(String timezone, Integer duration, String repeatType, int interval) {
        ScanBlackoutResource blackout = new ScanBlackoutResource();
        blackout.setEnabled(Boolean.TRUE);
        blackout.setStartDate(1_700_000_000_000L);
        blackout.setTimezone(timezone);
        blackout.setDuration(duration);
        if (repeatType != null) {
            RepeatBlackoutSettingsResource repeat = new RepeatBlackoutSettingsResource();
            repeat.setType(repeatType);
            repeat.setInterval(interval);
            blackout.setRepeatBlackoutSettings(repeat);
        }
        return blackout;
    }

    private static Set<String> errorFields(ScanBlackoutResource blackout) {
        BindingResult result = new BeanPropertyBindingResult(blackout, "ScanBlackoutResource");
        new BlackoutResourceValidator().validate(blackout, result);
        return result.getFieldErrors().stream().map(FieldError::getField).collect(Collectors.toSet());
    }

    @Test
    void acceptsAValidBlackoutAndRejectsEachBadField() {
        assertTrue(errorFields(blackout("America/New_York", 60, "weekly", 2)).isEmpty());
        assertTrue(errorFields(blackout(null, 1, null, 0)).isEmpty());
        assertTrue(errorFields(blackout("UTC", 524159, "hourly", 999)).isEmpty());

        assertEquals(Set.of("timezone", "duration", "repeatBlackoutSettings.interval", "repeatBlackoutSettings.type"),
                errorFields(blackout("Mars/Olympus", 524160, "fortnightly", 1000)));
        assertEquals(Set.of("duration"), errorFields(blackout("UTC", 0, "daily", 1)));
        assertEquals(Set.of("duration"), errorFields(blackout("UTC", null, "daily", 1)));
        assertEquals(Set.of("repeatBlackoutSettings.type"), errorFields(blackout("UTC", 5, "undefined", 1)));

        ScanBlackoutResource unset = blackout("UTC", 5, "daily", 1);
        unset.setStartDate(null);
        unset.setEnabled(null);
        assertEquals(Set.of("startDate", "enabled"), errorFields(unset));
    }

    @Test
    void rejectsWhatIsNoBlackout() {
        BlackoutResourceValidator validator = new BlackoutResourceValidator();
        assertTrue(validator.supports(ScanBlackoutResource.class));
        assertFalse(validator.supports(String.class));
        BindingResult result = new BeanPropertyBindingResult("text", "text");
        validator.validate("text", result);
        assertEquals("site-config-scan-config.errorcode_invalid_blackout", result.getGlobalError().getCode());
    }
}
