package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.assembler;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belbeno.nex.system.silo.SiloServiceException;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.ContactResource;

import org.junit.jupiter.api.Test;

/**
 * The contact of a silo's tenant, merchant or QSA as the v2.0 API checks it.
 */
class SiloResourceValidatorTest
{
    @Test
    void refusesAContactWithoutALastName()
    {
        ContactResource contact = new ContactResource();
        contact.setFirstName("Ada");

        assertThrows(SiloServiceException.class, () -> SiloResourceValidator.validate(contact));
    }
}
