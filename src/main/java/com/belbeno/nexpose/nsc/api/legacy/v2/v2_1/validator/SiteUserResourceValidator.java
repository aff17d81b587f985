/*
 * Rejects a site user resource whose user ID is below 1, recording the error under the field "id".
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.validator;

import com.belbeno.contracts.Contracts;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.SiteUserResource;

import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

public class SiteUserResourceValidator implements Validator {

    @Override
    public boolean supports(Class<?> aClass) {
        return SiteUserResource.class.equals(aClass);
    }

    @Override
    public void validate(Object o, Errors errors) {
        final SiteUserResource resource = (SiteUserResource) Contracts.nonNullValue(o, "The site user resource cannot be null");
        // 0 and negative IDs are rejected; 1 is the smallest accepted value.
        if (resource.getUserID() < 1) {
            errors.rejectValue("id", "site-config.users.invalid-id");
        }
    }
}
