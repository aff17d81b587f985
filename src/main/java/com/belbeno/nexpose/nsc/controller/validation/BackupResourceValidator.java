/*
 * Checks a backup resource for the controller layer. Anything that is not a BackupResource gets
 * one global rejection. A BackupResource has its platform-independence flag checked and then goes
 * through the parent class's shared maintenance-resource checks.
 */
package com.belbeno.nexpose.nsc.controller.validation;

import com.belbeno.nex.scheduler.system.SchedulerException;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.BackupResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.validator.AbstractMaintenanceResourceValidator;

import java.util.Collection;

import org.springframework.validation.Errors;

/**
 * Validation for {@link BackupResource}
 * 
 */
public class BackupResourceValidator extends AbstractMaintenanceResourceValidator {
    
    @Override
    public void validate(Object target, Errors errors) {
        // Any other type is rejected as a whole, not per field, and this includes collections that
        // supports accepts.
        if (target instanceof BackupResource) {
            validateBackupResource((BackupResource) target, errors);
        } else {
            errors.reject(SchedulerException.ErrorCode.NON_BACKUP_RESOURCE.getErrorName());
        }
    }
    
    private void validateBackupResource(BackupResource resource, Errors errors) {
        // Only a null flag is an error, and both true and false pass. The parent checks run
        // afterwards either way, so errors from both steps add up.
        if (resource.isPlatformIndependent() == null) {
            errors.rejectValue("platform_independent", SchedulerException.ErrorCode.PLATFORM_INDEPENDENT.getErrorName());
        }
        super.validateAbstractedValues(resource, errors);
    }
    
    @Override
    public boolean supports(Class<?> clazz) {
        return BackupResource.class.equals(clazz) || Collection.class.isAssignableFrom(clazz);
    }
    
}
