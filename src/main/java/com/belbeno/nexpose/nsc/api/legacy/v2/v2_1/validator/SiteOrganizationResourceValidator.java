/*
 * Validates a site's organization details. An email, when present and not empty, must match a
 * loose address pattern. The country must appear in CountryProvinceUtil's country list. For
 * "United States" or "Canada", matched ignoring case, the state must appear in that country's
 * province list.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.validator;

import com.belbeno.contracts.Contracts;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.SiteOrganizationResource;
import com.belbeno.util.CountryProvinceUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

public class SiteOrganizationResourceValidator implements Validator {

    @Override
    public boolean supports(Class<?> aClass) {
        return SiteOrganizationResource.class.equals(aClass);
    }

    @Override
    public void validate(Object o, Errors errors) {
        final SiteOrganizationResource resource = (SiteOrganizationResource) Contracts.nonNullValue(o, "The site user resource cannot be null");
        String emailID = resource.getEmailID();
        // A null or empty email skips the format check entirely.
        if ((null != emailID) && !emailID.isEmpty() && !validEmail(emailID)) {
            errors.rejectValue("emailID", "site-config.organization.invalid.email");
        }
        String country = resource.getCountry();
        String state = resource.getState();
        if (null != country) {
            if (!CountryProvinceUtil.getCountryList().contains(country)) {
                errors.rejectValue("country", "site-config.organization.invalid.country");
            }
            // The state is checked only for these two countries; any other country accepts any
            // state. The rejected state is passed as the message argument.
            if ((country.equalsIgnoreCase("United States") || country.equalsIgnoreCase("Canada"))) {
                if (!CountryProvinceUtil.getProvinceList(country).contains(state)) {
                    errors.rejectValue("state", "site-config.organization.invalid.State", new String[]{state}, "");
                }
            }
        }
    }

    private boolean validEmail(String emailID) {
        String regex = "^.+@.+\\..+$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(emailID);
        if (matcher.matches())
            return true;
        else
            return false;
    }

}
