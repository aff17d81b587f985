package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.SiteOrganizationResource;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.FieldError;

/**
 * A site's organization as the v2.1 API posts it: the email's form, the country from the console's
 * list, and for the United States and Canada a state of that country.
 */
class SiteOrganizationResourceValidatorTest
{
    private static Set<String> errorFields(String email, String state, String country)
    {
        SiteOrganizationResource organization = new SiteOrganizationResource("Acme", null, null, null, email, null, null, null, state, country, null);
        BeanPropertyBindingResult errors = new BeanPropertyBindingResult(organization, "organization");
        new SiteOrganizationResourceValidator().validate(organization, errors);
        return errors.getFieldErrors().stream().map(FieldError::getField).collect(Collectors.toSet());
    }

    @Test
    void checksEmailCountryAndTheStatesOfTheUnitedStatesAndCanada()
    {
        assertTrue(errorFields("it@acme.com", "Texas", "United States").isEmpty());
        assertTrue(errorFields("", "Bavaria", "Germany").isEmpty());
        assertTrue(errorFields(null, "Ontario", "Canada").isEmpty());

        assertEquals(Set.of("emailID", "state"), errorFields("it-acme.com", "Ontario", "United States"));
        assertEquals(Set.of("country"), errorFields(null, null, "Atlantis"));
    }
}
