/*
 * Spring validator for alert resources. Every alert needs a non-blank name, and SMTP alerts need
 * at least one recipient that looks like an email address. Every non-SMTP alert needs a server,
 * and SNMP alerts also need a community.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.validator;

import com.belbeno.lang.Collections;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.AlertResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.SMTPAlertResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.SNMPAlertResource;

import java.util.Objects;
import java.util.regex.Pattern;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

public class AlertResourceValidator implements Validator {

	@Override
	public boolean supports(final Class<?> clazz) {
		return AlertResource.class.isAssignableFrom(clazz);
	}

	@Override
	public void validate(final Object obj, final Errors errors) {
		// Null input throws a NullPointerException at once instead of recording a validation
		// error.
		AlertResource toValidate = (AlertResource) Objects.requireNonNull(obj, "The vulnerability exception resource must not be null");

		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "name", "site-config-alert.name.empty");

		if (toValidate instanceof SMTPAlertResource) {
			SMTPAlertResource smtpResource = (SMTPAlertResource) toValidate;
			if (Collections.isNullOrEmpty(smtpResource.getRecipients())) {
				errors.rejectValue("recipients", "site-config-alert.smpt.recipients.empty");
			} else {
				for (String emailAddress : smtpResource.getRecipients()) {
					if (! Pattern.matches("^.+@.+\\..+$", emailAddress)) {
						errors.rejectValue("recipients", "site-config-alert.smpt.recipient.invalid");
					}
				}
			}
		} else {
			ValidationUtils.rejectIfEmptyOrWhitespace(errors, "server", "site-config-alert.server.empty");
		}

		if (toValidate instanceof SNMPAlertResource) {
			ValidationUtils.rejectIfEmptyOrWhitespace(errors, "community", "site-config-alert.snmp.community.empty");
		}
	}
}
