package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.validator;

import com.belbeno.nex.scheduler.system.SchedulerException;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.AbstractMaintenanceResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.RepeatScanSettingsResource;
import com.belbeno.scheduler.ScheduleType;

import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

/**
 * Basic validation for the creation and update of site maintenance mode.
 */
public abstract class AbstractMaintenanceResourceValidator implements Validator {

	/** The minimum repeat interval */
	public static final int MIN_INTERVAL = 1;

	/** The maximum repeat interval */
	public static final int MAX_INTERVAL = 999;

	/**
	 * Validates:
	 *
	 * - start_date
	 * - enabled
	 * - repeated maintenance settings
	 *
	 * @param resource a resource
	 * @param errors   a collection of errors against the resource
	 */
	protected void validateAbstractedValues(AbstractMaintenanceResource resource, Errors errors) {

		if (resource.getStartDate() == null) {
			errors.rejectValue("startDate", SchedulerException.ErrorCode.START_DATE.getErrorName());
		}

		if (resource.isEnabled() == null) {
			errors.rejectValue("startDate", SchedulerException.ErrorCode.ENABLED.getErrorName());
		}

		validateRepeatSettings(resource.getRepeatMaintenanceSettings(), errors);
	}

	/**
	 * Validates repeated maintenance settings
	 *
	 * @param resource a resource
	 * @param errors   a collection of errors against the resource
	 */
	protected void validateRepeatSettings(RepeatScanSettingsResource resource, Errors errors) {

		// A missing repeat block counts as daily with interval 0, so it passes both checks below.
		ScheduleType scheduleType = resource != null ? ScheduleType.parse(resource.getType()) : ScheduleType.DAILY;
		int interval = resource != null ? resource.getInterval() : 0;

		// Interval 0 is allowed only for a daily schedule, and any other interval must lie within
		// 1..999. For example, 0 with a weekly schedule and 1000 with a daily one are both
		// rejected.
		boolean isInvalid = (interval < MIN_INTERVAL || interval > MAX_INTERVAL) && interval != 0;
		boolean isInvalidInterval = interval == 0 && scheduleType != ScheduleType.DAILY;
		if (isInvalid || isInvalidInterval) {
			errors.rejectValue("RepeatMaintenanceSettings.interval", SchedulerException.ErrorCode.REPEAT_INTERVAL.getErrorName());
		}

		// A type that fails to parse, undefined, or hourly is rejected, so maintenance cannot
		// repeat hourly.
		if (scheduleType == null || scheduleType == ScheduleType.UNDEFINED || scheduleType == ScheduleType.HOURLY) {
			errors.rejectValue("RepeatMaintenanceSettings.type", SchedulerException.ErrorCode.SCHEDULE_TYPE.getErrorName());
		}

	}
}
