/*
 * Validates a target credential. Its name must not be blank, and a port restriction requires a
 * host restriction. SSH credentials also need an elevation user unless the elevation type is NONE
 * or PBRUN. SSH public-key credentials must also have a user name and a PEM private key. All
 * checks run in turn and every failure is recorded, and supports accepts subclasses so the SSH
 * variants reach these checks.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.validator;

import com.google.common.base.Strings;
import com.belbeno.auth.PrivilegeElevationTypes;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.TargetCredentialsResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.SSHPublicKeyResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.SSHResource;

import java.util.Objects;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

/**
 * {@link Validator} implementation to validate the {@link TargetCredentialsResource} object.
 */

public class TargetCredentialsResourceValidator implements Validator {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supports(Class<?> aClass) {
        return TargetCredentialsResource.class.isAssignableFrom(aClass);
    }

    /**
     * {@inheritDoc}
     *
     * @param object target resource. Cannot be null.
     * @param errors errors object. Cannot be null.
     */
    @Override
    public void validate(Object object, Errors errors) {

        final TargetCredentialsResource targetCredentialsResource = (TargetCredentialsResource) Objects.requireNonNull(object, "The Target credential resource must not be null");

        // The name is read by property path through Errors, not from the cast object. Under a
        // nested path such as "credentials[0]", it therefore resolves on that element, and a
        // whitespace-only name counts as empty.
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "name", "site-config-credentials.errorcode.name.empty");

        // A null or empty host counts as missing, but a whitespace-only host does not, since no
        // trim is applied. A null port means there is no port restriction, so with port 22 and
        // host "" the credential is rejected.
        if(Strings.isNullOrEmpty(targetCredentialsResource.getHostRestriction())
                && targetCredentialsResource.getPortRestriction() != null) {
                errors.rejectValue("hostRestriction", "site-config-credentials.errorcode.host_restriction_not_specified");
        }

        if(targetCredentialsResource instanceof SSHResource) {
            final SSHResource sshResource = (SSHResource) targetCredentialsResource;
            final String permissionElevationType = sshResource.getPermissionElevationType();
            // Types are compared by the enum constant name. Any other string, null included,
            // requires a non-null elevation user.
            if(!PrivilegeElevationTypes.NONE.name().equals(permissionElevationType)
                    && !PrivilegeElevationTypes.PBRUN.name().equals(permissionElevationType)
                    && sshResource.getPermissionElevationUser() == null) {
                errors.rejectValue("permissionElevationUser", "site-config-credentials.errorcode.permission_elevation_user_not_specified");
            }
            // This point is reached only for an object that is also an SSHResource, so the
            // public-key checks come in addition to the elevation check above.
            if(targetCredentialsResource instanceof SSHPublicKeyResource) {
                final SSHPublicKeyResource sshPublicKeyResource = (SSHPublicKeyResource) targetCredentialsResource;
                // Null or empty values are rejected, while a whitespace-only user name or key
                // passes this check.
                if(Strings.isNullOrEmpty(sshPublicKeyResource.getUserName())) {
                    errors.rejectValue("userName", "site-config-credentials.errorcode.user_name_not_specified");
                }
                if(Strings.isNullOrEmpty(sshPublicKeyResource.getPemPrivateKey())) {
                    errors.rejectValue("pemPrivateKey", "site-config-credentials.errorcode.pem_format_private_key_not_specified");
                }
            }
        }
    }
}
