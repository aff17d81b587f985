package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.validator;

import com.belbeno.contracts.Contracts;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.RepeatBlackoutSettingsResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.ScanBlackoutResource;
import com.belbeno.scheduler.ScheduleType;
import com.belbeno.util.DisplayTimeZone;
import com.belbeno.util.DisplayTimeZoneComparator;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

/**
 * Validation for Blackout Resources
 */
public class BlackoutResourceValidator implements Validator {

	/** The minimum duration for a scan blackout */
	public static final int MIN_SCAN_DURATION = 1;

	/** The maximum duration for a scan blackout */
	public static final int MAX_SCAN_DURATION = 524159;

	/**
	 * What we support -- ScanBlackoutResource and Collection
	 */
	@Override
	public boolean supports(final Class<?> clazz) {
		return ScanBlackoutResource.class.equals(clazz) || Collection.class.isAssignableFrom(clazz);
	}

	/**
	 * Validate a given object. Only a single ScanBlackoutResource is accepted; anything else is rejected.
	 *
	 * @param obj    the object
	 * @param errors the errors
	 */
	public void validate(final Object obj, final Errors errors) {
		Object target = Contracts.nonNullValue(obj, "scan blackout");
		if (target instanceof ScanBlackoutResource) {
			validateBlackout((ScanBlackoutResource) target, errors);
		} else {
			errors.reject("site-config-scan-config.errorcode_invalid_blackout");
		}
	}

	/**
	 * Validate a given scan blackout.
	 *
	 * @param toBeValidated The scan blackout to be validated
	 * @param errors        a collection of errors about the resource
	 */
	private void validateBlackout(final ScanBlackoutResource toBeValidated, final Errors errors) {
		ScanBlackoutResource scan = (ScanBlackoutResource) Contracts.nonNullValue(toBeValidated, "scan blackout");

		if (scan.getTimezone() != null) {
			//check if timezone id is a valid one
			DisplayTimeZone[] zones = DisplayTimeZone.values();
			Arrays.sort(zones, new DisplayTimeZoneComparator(System.currentTimeMillis()));
			String[] ids = new String[zones.length];
			for (int i = 0; i < zones.length; i++) {
				ids[i] = zones[i].getTimeZoneID();
			}
			// The timezone must match one of the DisplayTimeZone IDs exactly. A null timezone
			// skips this check.
			if (!Arrays.asList(ids).contains(scan.getTimezone())) {
				errors.rejectValue("timezone", "site-config-scan-config.errorcode_invalid_timezone");
			}
		}
		
		if(scan.isEnabled() == null){
			errors.rejectValue("enabled", "site-config-scan-config.errorcode.missing_enabled");
		}

		if (scan.getStartDate() == null) {
			errors.rejectValue("startDate", "site-config-scan-config.errorcode.missing_start_date_blackout");
		}

		Integer duration = scan.getDuration();
		// The null test comes first, so a missing duration is reported rather than failing on
		// unboxing. The valid range is 1..524159 inclusive.
		if (duration == null || duration < MIN_SCAN_DURATION || duration > MAX_SCAN_DURATION) {
			errors.rejectValue("duration", "site-config-scan-config.errorcode.invalid_blackout_duration");
		}

		final RepeatBlackoutSettingsResource repeatBlackoutSettings = scan.getRepeatBlackoutSettings();

		// No repeat settings is treated as daily with interval 0, which passes both checks below.
		ScheduleType scheduleType = repeatBlackoutSettings != null ? ScheduleType.parse(repeatBlackoutSettings.getType()) : ScheduleType.DAILY;
		int interval = repeatBlackoutSettings != null ? repeatBlackoutSettings.getInterval() : 0;

		// a repeat interval must lie within 1..999, or be 0
		boolean isInvalidInterval = (interval < 1 || interval > 999) && interval != 0;

		// Unlike maintenance, an interval of 0 is accepted here for any schedule type.
		if (isInvalidInterval) {
			errors.rejectValue("repeatBlackoutSettings.interval", "site-config-scan-config.errorcode.invalid_repeat_interval_blackout");
		}

		// Hourly repeats are allowed for blackouts. Each failing field adds its own error, so all
		// problems are reported together.
		if (scheduleType == null || scheduleType == ScheduleType.UNDEFINED) {
			errors.rejectValue("repeatBlackoutSettings.type", "site-config-scan-config.errorcode.invalid_repeat_type_blackout");
		}
	}

}
