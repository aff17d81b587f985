package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.assembler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.nex.nsc.silo.tenant.TenantInfo;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.common.Address;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.common.OrganizationContact;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.silo.SiloAssembler;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A silo's tenant information read from the XML of the API 1.2, checked by the schema that the
 * console ships under its root directory.
 */
class SiloConverterTest
{
    private static Field ms_rootDir;

    @BeforeAll
    static void setRootDir() throws Exception
    {
        ms_rootDir = NSC.class.getDeclaredField("ms_rootDir");
        ms_rootDir.setAccessible(true);
        ms_rootDir.set(null, new File("install/nsc"));
    }

    @AfterAll
    static void clearRootDir() throws Exception
    {
        ms_rootDir.set(null, null);
    }

    private static TenantInfo readTenant() throws Exception
    {
        String xml = SiloAssembler.getTenantInfoXML(new OrganizationContact("Jane", "Doe", "CISO", "Acme", "555-0100", "jane@acme.example",
            new Address("1 Main St", "Suite 2", "Boston", "MA", "02110", "US"), "https://acme.example"));
        return new SiloConverter().getTenantInfoFromXML(xml);
    }

    @Test
    void readsTheTenantsAddress() throws Exception
    {
        TenantInfo tenant = readTenant();

        assertEquals("Boston", tenant.getLocation().getCity());
        assertEquals("MA", tenant.getLocation().getState());
    }

    @Test
    void readsTheTenantsContactName() throws Exception
    {
        TenantInfo tenant = readTenant();

        assertEquals("Jane", tenant.getPrimaryContactName().getFirst());
        assertEquals("Doe", tenant.getPrimaryContactName().getLast());
        assertEquals("CISO", tenant.getPrimaryContactName().getPositionTitle());
    }
}
