/*
 * Checks a maintenance request in two stages. First, the cleanup, reindex and compression flags
 * must each be present, and at least one of them must be true. Then the shared base logic checks
 * the start date, the enabled flag and the repeat settings. Any object that is not a
 * MaintenanceResource gets a single object-level error instead.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.validator;

import com.belbeno.nex.scheduler.system.SchedulerException;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.MaintenanceResource;

import java.util.Collection;

import org.springframework.validation.Errors;

/**
 * Validation and Creation specific to site maintenance mode.
 */
public class MaintenanceResourceValidator extends AbstractMaintenanceResourceValidator {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validate(Object o, Errors errors) {

		if (o instanceof MaintenanceResource) {
			validateMaintenanceResource((MaintenanceResource) o, errors);
		} else {
			errors.reject(SchedulerException.ErrorCode.NON_MAINTENANCE_RESOURCE.getErrorName());
		}
	}

	/**
	 * Validate a maintenance resource.
	 *
	 * @param resource The resource to be validated.
	 * @param errors   The errors
	 */
	private void validateMaintenanceResource(MaintenanceResource resource, final Errors errors) {

		if (resource.getCleanup() == null) {
			errors.rejectValue("cleanup", SchedulerException.ErrorCode.MAINTENANCE_CLEAN.getErrorName());
		}

		if (resource.getReindex() == null) {
			errors.rejectValue("reindex", SchedulerException.ErrorCode.MAINTENANCE_REINDEX.getErrorName());
		}

		if (resource.getCompression() == null) {
			errors.rejectValue("compression", SchedulerException.ErrorCode.MAINTENANCE_COMPRESSION.getErrorName());
		}

		// This check runs only when all three flags are non-null, so a missing flag produces just
		// its own error; the all-false case is reported against the compression field.
		if (resource.getCleanup() != null && resource.getReindex() != null && resource.getCompression() != null &&
				!resource.getCleanup() && !resource.getCompression() && !resource.getReindex()) {
			errors.rejectValue("compression", SchedulerException.ErrorCode.MAINTENANCE_MUST_PERFORM_TASK.getErrorName());
		}

		// Runs even when flag errors were already recorded, so one call collects every problem at
		// once.
		validateAbstractedValues(resource, errors);
	}

	@Override
	public boolean supports(final Class<?> clazz) {
		// Also answers true for any Collection, which validate then rejects with the
		// non-maintenance error.
		return MaintenanceResource.class.equals(clazz) || Collection.class.isAssignableFrom(clazz);
	}


}
