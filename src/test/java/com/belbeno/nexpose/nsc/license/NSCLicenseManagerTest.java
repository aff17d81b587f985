package com.belbeno.nexpose.nsc.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.license.LicenseException;
import com.belbeno.license.LicenseStatus;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.license.LicenseManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console's licence manager with no valid licence: no assets, engines or hosted scans are
 * allowed, the API is off, and a licence file that can't be verified activates nothing.
 */
class NSCLicenseManagerTest
{
    @TempDir
    Path m_dir;

    private File licence(String name, String serial) throws Exception
    {
        File file = m_dir.resolve(name).toFile();
        Files.write(file.toPath(), ("<license><licenseID>L-1</licenseID><customerID>C-1</customerID>"
            + "<productID>console</productID>" + (serial == null ? "" : "<productSN>" + serial + "</productSN>")
            + "<productOption>PERPETUAL</productOption><productOption>MULTI_TENANT</productOption>"
            + "<validFrom>2026-01-01T00:00:00Z</validFrom><validTo>2099-01-01T00:00:00Z</validTo>"
            + "<generated>2026-01-01T00:00:00Z</generated></license>").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    void refusesEverythingWithoutAValidLicence() throws Exception
    {
        File licenseDir = Files.createDirectories(m_dir.resolve("licenses")).toFile();
        NSCLicenseManager manager = new NSCLicenseManager(new LicenseManager("SN-1", licenseDir));
        manager.importLicense(licence("unsigned.lic", "SN-1"));

        assertTrue(new File(licenseDir, "unsigned.lic").isFile());
        assertEquals(LicenseStatus.UNLICENSED, manager.getLicenseStatus());
        assertEquals(0, manager.getNodeLimit());
        assertEquals(0, manager.getScanEngineLimit());
        assertEquals(0, manager.getHostedScanEngineNodeLimit());
        assertFalse(manager.isHostedScanEngineLicensed());
        assertEquals(new File(licenseDir, "temp"), manager.getTempDir());

        FeatureSet features = FeatureSet.getFeatureSet(manager);
        assertFalse(features.isAPISupported());
        assertFalse(features.isScanEnginesSupported());
        assertFalse(features.isMultiTenantSupported());
    }

    @Test
    void activationNeedsASerialAndStillVerifiesTheLicence() throws Exception
    {
        File licenseDir = Files.createDirectories(m_dir.resolve("licenses")).toFile();
        NSCLicenseManager manager = new NSCLicenseManager(new LicenseManager("SN-1", licenseDir));

        assertThrows(LicenseException.class, () -> manager.activate(licence("noserial.lic", null)));
        assertFalse(new File(licenseDir, "noserial.lic").exists());

        assertEquals("SN-2", manager.activate(licence("other.lic", "SN-2")));
        assertTrue(new File(licenseDir, "other.lic").isFile());
        assertEquals(LicenseStatus.UNLICENSED, manager.getLicenseStatus());
        assertEquals(0, manager.getNodeLimit());
    }
}
