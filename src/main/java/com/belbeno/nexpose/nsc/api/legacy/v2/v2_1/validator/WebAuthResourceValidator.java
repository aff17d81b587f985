/*
 * Validates web authentication entries. Four common fields must be non-blank, checked through the
 * Errors property path. Header-based entries need at least one header unless they already have a
 * positive ID. Form-based entries always need a login URL, and need a form unless they have a
 * positive ID.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.validator;

import com.google.common.base.Strings;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.WebAuthResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.WebFormAuthResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.WebHeaderAuthResource;

import java.util.Objects;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

/**
 * {@link Validator} implementation to validate the {@link WebAuthResource} object.
 */

public class WebAuthResourceValidator implements Validator {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supports(Class<?> aClass) {
        return WebAuthResource.class.isAssignableFrom(aClass);
    }

    /**
     * {@inheritDoc}
     *
     * @param object target resource. Cannot be null.
     * @param errors errors object. Cannot be null.
     */
    @Override
    public void validate(Object object, Errors errors) {

        final WebAuthResource webAuthResource = (WebAuthResource) Objects.requireNonNull(object, "The web auth resource must not be null");

        // Each field is read by name under the caller's nested path, for example
        // "webCredentials[1].baseURL", and a whitespace-only value counts as empty.
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "name", "site-config-web-credentials.errorcode.name.empty");
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "baseURL", "site-config-web-credentials.errorcode.baseURL.empty");
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "soft403Pattern", "site-config-web-credentials.errorcode.soft403.empty");
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "service", "site-config-web-credentials.errorcode.service.empty");

        if(webAuthResource instanceof WebHeaderAuthResource) {
            final WebHeaderAuthResource webHeaderAuthResource = (WebHeaderAuthResource) webAuthResource;
            // A positive ID waives the header requirement: ID 0 with null headers is rejected,
            // while ID 7 with no headers passes.
            if((webHeaderAuthResource.getHeaders() == null || webHeaderAuthResource.getHeaders().isEmpty())
                    && (webHeaderAuthResource.getID() <= 0)) {
                errors.rejectValue("headers", "site-config-web-credentials.errorcode.header.empty");
            }
        }

        if(webAuthResource instanceof WebFormAuthResource) {
            final WebFormAuthResource webFormAuthResource = (WebFormAuthResource) webAuthResource;

            // Unlike the form, the login URL is required whatever the ID; only null or "" fails
            // here.
            if(Strings.isNullOrEmpty(webFormAuthResource.getLoginURL())) {
                errors.rejectValue("loginURL", "site-config-web-credentials.errorcode.loginURL.empty");
            }
            // The form may be omitted only when the entry already has an ID greater than 0.
            if((webFormAuthResource.getForm() == null) && (webFormAuthResource.getID() <= 0)) {
                errors.rejectValue("loginURL", "site-config-web-credentials.errorcode.form.empty");
            }
        }
    }
}
