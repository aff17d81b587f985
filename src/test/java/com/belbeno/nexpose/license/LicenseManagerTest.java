package com.belbeno.nexpose.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.belbeno.license.LicenseStatus;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A licence file in the licence directory is not accepted unless its signature can be verified,
 * however complete and current it is: the product stays unlicensed.
 */
class LicenseManagerTest {

    @TempDir
    Path m_licenseDir;

    @Test
    void refusesALicenseFileThatCannotBeVerified() throws Exception {
        Files.write(m_licenseDir.resolve("console.lic"), ("<license><licenseID>L-1</licenseID><customerID>C-1</customerID>"
            + "<productID>console</productID><productSN>SN-1</productSN><productOption>PERPETUAL</productOption>"
            + "<validFrom>2026-01-01T00:00:00Z</validFrom><validTo>2099-01-01T00:00:00Z</validTo>"
            + "<generated>2026-01-01T00:00:00Z</generated></license>").getBytes(StandardCharsets.UTF_8));

        LicenseManager manager = new LicenseManager("SN-1", m_licenseDir.toFile());

        assertFalse(manager.getLicenses().hasNext());
        assertEquals(LicenseStatus.UNLICENSED, manager.getLicenseStatus());
        assertEquals(LicenseStatus.UNLICENSED, manager.getLicenseStatusWithoutPerpetual());
    }
}
