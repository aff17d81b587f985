/*
 * Checks scan schedule resources, either one schedule or a collection of them, and records each
 * failure on a Spring Errors object. validate dispatches on the runtime type of its argument. A
 * collection goes through validateSchedules, which checks each element against its own binding
 * result and copies the field errors back under an index prefix. A single schedule goes straight
 * to validateSchedule, whose checks are independent, so one schedule can collect several errors at
 * once.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.validator;

import com.belbeno.contracts.Contracts;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.RepeatScanSettingsResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.ScanScheduleResource;
import com.belbeno.scheduler.ScheduleType;

import java.util.Collection;

import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.BindingResult;
import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;
import org.springframework.validation.Validator;

public class ScanSchedulesResourceValidator implements Validator {

    /**
     * Inclusive bounds for the maximum scan duration; both are also passed as message arguments so
     * the error text can show the allowed range.
     */
    public static final int MIN_SCAN_DURATION = 1;
    public static final int MAX_SCAN_DURATION = 99999;

    @Override
    public boolean supports(Class<?> cls) {
        // Any Collection class is accepted whatever its element type; validate then treats the
        // elements as ScanScheduleResource.
        return ScanScheduleResource.class.equals(cls) || Collection.class.isAssignableFrom(cls);
    }

    @Override
    public void validate(Object o, Errors errors) {
        o = Contracts.nonNullValue(o, "scan schedule");

        if (o instanceof Collection) {
            validateSchedules((Collection<ScanScheduleResource>) o, errors);
        } else if (o instanceof ScanScheduleResource) {
            validateSchedule((ScanScheduleResource) o, errors);
        } else {
            // Objects of any other type get a global error from reject, not rejectValue, because
            // there is no field to attach it to.
            errors.reject("site-config-scan-config.errorcode_invalid_schedule");
        }
    }

    private void validateSchedules(final Collection<ScanScheduleResource> schedules,
                                   final Errors errors) {

        // The collection has no fields of its own, so each schedule is checked against itself and
        // its errors are recorded under its index, for example "[1].startDate".
        int index = 0;
        for (ScanScheduleResource schedule : Contracts.nonNullValue(schedules, "scan schedules")) {
            // A fresh binding result bound to the schedule lets validateSchedule use plain field
            // names such as "maxScanDuration". Only field errors are copied back, and
            // validateSchedule only ever calls rejectValue, so nothing is lost.
            final BindingResult result = new BeanPropertyBindingResult(schedule, errors.getObjectName());
            validateSchedule(schedule, result);
            for (FieldError error : result.getFieldErrors()) {
                ((BindingResult) errors).addError(new FieldError(errors.getObjectName(), "[" + index + "]." + error.getField(),
                        error.getRejectedValue(), false, error.getCodes(), error.getArguments(), error.getDefaultMessage()));
            }
            // The index is advanced after the copy, so the first element is reported as "[0]".
            index++;
        }
    }

    private void validateSchedule(final ScanScheduleResource schedule,
                                  final Errors errors) {

        final ScanScheduleResource s = Contracts.nonNullValue(schedule, "scan schedule");

        // A start date is required only for a schedule without repeat settings; a repeating
        // schedule may omit it.
        if (s.getStartDate() == null && s.getRepeatScanSettings() == null) {
            errors.rejectValue("startDate", "site-config-scan-config.errorcode.missing_start_date");
        }
        // A null template ID is allowed; only a present but blank value such as "  " is rejected.
        if (s.getScanTemplateID() != null && s.getScanTemplateID().trim().isEmpty()) {
            errors.rejectValue("scanTemplateID", "site-config-scan-config.errorcode.invalid_scan_template");
        }
        if (s.getMaxScanDuration() != null) {
            final long maxScanDuration = (long) s.getMaxScanDuration();
            // The range is inclusive: 0 and 100000 are rejected, while 1 and 99999 are accepted.
            if (maxScanDuration < MIN_SCAN_DURATION || maxScanDuration > MAX_SCAN_DURATION) {
                errors.rejectValue("maxScanDuration", "site-config-scan-config.errorcode.invalid_max_scan_duration",
                        new Object[]{Integer.toString(MIN_SCAN_DURATION), Integer.toString(MAX_SCAN_DURATION)}, "");
            }
        }
        if (s.getRepeatScanSettings() != null) {
            final RepeatScanSettingsResource repeatSettings = s.getRepeatScanSettings();
            // The interval must lie in 1..999 inclusive, so 0 and 1000 fail, and the bounds are
            // sent as message arguments.
            if (repeatSettings.getInterval() < 1 || repeatSettings.getInterval() > 999) {
                errors.rejectValue("repeatScanSettings.interval", "site-config-scan-config.errorcode.invalid_repeat_interval",
                        new Object[]{Integer.toString(1), Integer.toString(999)}, "");
            }
            final ScheduleType type = ScheduleType.parse(repeatSettings.getType());
            // A type string that parses to null or to UNDEFINED is rejected, and the five accepted
            // parse strings are listed in the message arguments.
            if (type == null || type == ScheduleType.UNDEFINED) {
                errors.rejectValue("repeatScanSettings.type", "site-config-scan-config.errorcode.invalid_repeat_type",
                        new Object[]{
                                ScheduleType.HOURLY.getParseString(),
                                ScheduleType.DAILY.getParseString(),
                                ScheduleType.WEEKLY.getParseString(),
                                ScheduleType.MONTHLY_DATE.getParseString(),
                                ScheduleType.MONTHLY_DAY.getParseString()
                        }, "");
            }
            final String repeatBehavior = repeatSettings.getRepeatBehavior();
            // The behavior must equal one of the two literals exactly, case included. A null
            // behavior fails both equals calls and is rejected.
            if (!"resume-scan".equals(repeatBehavior) && !"restart-scan".equals(repeatBehavior)) {
                errors.rejectValue("repeatScanSettings.repeatBehavior", "site-config-scan-config.errorcode.invalid_repeat_behavior",
                        new Object[]{
                                "resume-scan",
                                "restart-scan"
                        }, "");
            }
        }
    }
}
