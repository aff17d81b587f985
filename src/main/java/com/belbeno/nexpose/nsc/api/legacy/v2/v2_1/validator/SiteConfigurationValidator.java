/*
 * Validates a whole site configuration by checking its own fields and handing each nested part to
 * a validator injected through setters; every validator must be set before validate runs. For the
 * organization and for each list entry, it pushes a nested path such as "credentials[0]" onto the
 * shared Errors, runs the delegate, and pops the path again. This way the delegate's relative
 * field names land under the right element. Checks never stop early, so one call reports every
 * failure found.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.validator;

import com.belbeno.contracts.Contracts;
import com.belbeno.lang.Collections;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.ScanBlackoutResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.ScanScheduleResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.SiteConfigurationResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.SiteConfigurationTagResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.TargetCredentialsResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.WebAuthResource;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

/**
 * {@link org.springframework.validation.Validator} implementation that validates
 * {@link com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.SiteConfigurationResource} incoming
 * for consistency.
 */
public class SiteConfigurationValidator implements Validator {

    private TargetCredentialsResourceValidator m_targetCredentialsResourceValidator;

    private SiteOrganizationResourceValidator m_siteOrganizationResourceValidator;

    private SiteConfigurationTagResourceValidator m_siteConfigurationTagResourceValidator;

    /**
     * Called directly rather than through ValidationUtils, because its three-argument validate
     * needs the name of the field to reject.
     */
    private ScanTargetsResourceValidator m_scanTargetsResourceValidator;

    private AlertResourceValidator m_alertResourceValidator;

    private WebAuthResourceValidator m_webAuthResourceValidator;

    private ScanSchedulesResourceValidator m_scanSchedulesResourceValidator;

    private BlackoutResourceValidator m_blackoutResourceValidator;

    @Override
    public boolean supports(Class<?> aClass) {
        return SiteConfigurationResource.class.equals(aClass);
    }

    /**
     * Set the {@link TargetCredentialsResourceValidator} required for this instance.
     */
    public void setTargetCredentialsResourceValidator(
            final TargetCredentialsResourceValidator targetCredentialsResourceValidator) {
        // A null validator is refused at wiring time with a NullPointerException carrying this
        // message, rather than failing later inside validate.
        this.m_targetCredentialsResourceValidator = Objects.requireNonNull(
                targetCredentialsResourceValidator,
                "The target credentials resource validator cannot be null"
        );
    }

    /**
     * Set the {@link SiteConfigurationTagResourceValidator} required for this instance.
     */
    public void setSiteConfigurationTagResourceValidator(final SiteConfigurationTagResourceValidator siteConfigurationTagResourceValidator) {
        m_siteConfigurationTagResourceValidator = Objects.requireNonNull(siteConfigurationTagResourceValidator, "The tag resource validator cannot be null");
    }

    /**
     * Set the {@link SiteOrganizationResourceValidator} required for this instance.
     */
    public void setSiteOrganizationResourceValidator(final SiteOrganizationResourceValidator siteOrganizationResourceValidator) {
        m_siteOrganizationResourceValidator = Objects.requireNonNull(siteOrganizationResourceValidator, "The tag resource validator cannot be null");
    }

    /**
     * Set the {@link ScanTargetsResourceValidator} required for this instance.
     */
    public void setScanTargetsResourceValidator(ScanTargetsResourceValidator scanTargetsResourceValidator) {
        this.m_scanTargetsResourceValidator = Objects.requireNonNull(scanTargetsResourceValidator, "The scan targets validator cannot be null");
    }

    /**
     * Set the {@link AlertResourceValidator} required for this instance.
     */
    public void setAlertResourceValidator(AlertResourceValidator alertResourceValidator) {
        m_alertResourceValidator = Contracts.nonNullValue(alertResourceValidator, "The alert resource validator cannot be null.");
    }

    public void setScanSchedulesResourceValidator(ScanSchedulesResourceValidator scanSchedulesResourceValidator) {
        m_scanSchedulesResourceValidator = Contracts.nonNullValue(scanSchedulesResourceValidator, "The schedule resource validator cannot be null.");
    }

    public void setBlackoutResourceValidator(BlackoutResourceValidator blackoutResourceValidator) {
        m_blackoutResourceValidator = blackoutResourceValidator;
    }

    public void setWebAuthResourceValidator(WebAuthResourceValidator webAuthResourceValidator) {
        m_webAuthResourceValidator = webAuthResourceValidator;
    }

    @Override
    public void validate(final Object o, final Errors errors) {
        final SiteConfigurationResource resource = (SiteConfigurationResource) Contracts.nonNullValue(o, "site configuration");

        // && binds tighter than ||, so targets count as empty when includedTargets is null or both
        // its addresses and its asset groups are empty. The error is raised only if there is also
        // no discovery configuration with an ID of 1 or more. For example, discovery ID 5 with no
        // targets passes, while discovery ID 0 with no targets fails.
        if ((resource.getDiscoveryConfigurationResource() == null || resource.getDiscoveryConfigurationResource().getId() < 1)
                && (resource.getIncludedTargets() == null || resource.getIncludedTargets().getAddresses().isEmpty()
                && resource.getIncludedTargets().getAssetGroups().isEmpty())) {
            errors.rejectValue("includedTargets", "site-config.included-targets.empty");
        }
        if (resource.getIncludedTargets() != null) {
            // No nested path is pushed here, because the targets validator rejects the field named
            // "includedTargets" itself.
            m_scanTargetsResourceValidator.validate(resource.getIncludedTargets(), errors, "includedTargets");
        }
        if (resource.getExcludedTargets() != null) {
            // The same validator is reused with the other field name, so its errors land on
            // "excludedTargets" with a matching error code.
            m_scanTargetsResourceValidator.validate(resource.getExcludedTargets(), errors, "excludedTargets");
        }
        if (resource.getOrganization() != null) {
            // Every push must be paired with a pop. If a pop were skipped, all later errors, such
            // as those on "name", would wrongly gain the "organization." prefix.
            errors.pushNestedPath("organization");
            // ValidationUtils.invokeValidator asserts that the validator supports the target's
            // class before delegating, so a mismatched delegate fails with an
            // IllegalArgumentException.
            ValidationUtils.invokeValidator(m_siteOrganizationResourceValidator, resource.getOrganization(), errors);
            errors.popNestedPath();
        }
        if (resource.getTags() != null) {
            int counter = 0;
            final Iterator<SiteConfigurationTagResource> tagsIterator = resource.getTags().iterator();
            while (tagsIterator.hasNext()) {
                // The counter is a zero-based list index, so the third tag is validated under
                // "tags[2]".
                errors.pushNestedPath("tags[" + counter + "]");
                ValidationUtils.invokeValidator(m_siteConfigurationTagResourceValidator, tagsIterator.next(), errors);
                errors.popNestedPath();
                counter++;
            }
        }
        if (resource.getCredentials() != null) {
            int counter = 0;
            final Iterator<TargetCredentialsResource> credentialsIterator = resource.getCredentials().iterator();
            while (credentialsIterator.hasNext()) {
                errors.pushNestedPath("credentials[" + counter + "]");
                // The credentials validator's supports check uses isAssignableFrom, so SSH
                // subtypes pass the assertion in invokeValidator.
                ValidationUtils.invokeValidator(m_targetCredentialsResourceValidator, credentialsIterator.next(), errors);
                errors.popNestedPath();
                counter++;
            }
        }
        if (resource.getWebCredentials() != null) {
            int counter = 0;
            final Iterator<WebAuthResource> webCredentialsIterator = resource.getWebCredentials().iterator();
            while (webCredentialsIterator.hasNext()) {
                errors.pushNestedPath("webCredentials[" + counter + "]");
                // The web auth validator also accepts subclasses, so header-based and form-based
                // entries both get through.
                ValidationUtils.invokeValidator(m_webAuthResourceValidator, webCredentialsIterator.next(), errors);
                errors.popNestedPath();
                counter++;
            }
        }
        if (resource.getName() != null) {
            // All whitespace is stripped first, so a name such as " \t " shrinks to "" and is
            // rejected the same way as a null name.
            if (resource.getName().replaceAll("\\s", "").length() == 0) {
                errors.rejectValue("name", "site-config.site-name.empty");
            }
        } else {
            errors.rejectValue("name", "site-config.site-name.empty");
        }
        if (!Collections.isNullOrEmpty(resource.getAlerts())) {
            final List<?> alerts = resource.getAlerts();
            for (int i = 0; i < alerts.size(); i++) {
                errors.pushNestedPath("alerts[" + i + "]");
                // Each alert is fetched by position from the list, and its index builds the path,
                // for example "alerts[1]".
                ValidationUtils.invokeValidator(m_alertResourceValidator, alerts.get(i), errors);
                errors.popNestedPath();
            }
        }

        if (!Collections.isNullOrEmpty(resource.getScanSchedules())) {
            int counter = 0;
            final Iterator<ScanScheduleResource> schedulesIterator = resource.getScanSchedules().iterator();
            while (schedulesIterator.hasNext()) {
                // The post-increment inside the path string makes the first schedule
                // "scanSchedules[0]". A single ScanScheduleResource is passed, so the schedules
                // validator takes its single-schedule branch, and its errors resolve as, for
                // example, "scanSchedules[0].startDate".
                errors.pushNestedPath("scanSchedules[" + counter++ + "]");
                ValidationUtils.invokeValidator(m_scanSchedulesResourceValidator, schedulesIterator.next(), errors);
                errors.popNestedPath();
            }
        }
        if (!Collections.isNullOrEmpty(resource.getScanBlackout())) {
            int counter = 0;
            final Iterator<ScanBlackoutResource> blackoutsIterator = resource.getScanBlackout().iterator();
            while (blackoutsIterator.hasNext()) {
                // Blackouts follow the same pattern, with paths starting at "scanBlackout[0]".
                errors.pushNestedPath("scanBlackout[" + counter++ + "]");
                ValidationUtils.invokeValidator(m_blackoutResourceValidator, blackoutsIterator.next(), errors);
                errors.popNestedPath();
            }
        }
    }

}
