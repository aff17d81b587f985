package com.belbeno.nexpose.nsc.exposure.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belbeno.nexpose.license.LicenseManager;
import com.belbeno.nexpose.nsc.NSCConfig;
import com.belbeno.nexpose.nsc.license.NSCLicenseManager;
import com.belbeno.saml.IdpServiceStandIn;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Refreshing the console's identity provider metadata with exposure analytics, on a console whose
 * collector has no agent key.
 */
class ExposureAnalyticsServiceTest
{
    @TempDir
    Path m_rootDirectory;

    @Test
    void refreshStopsWithoutAnAgentKey() throws Exception
    {
        NSCConfig config = new NSCConfig("CN=Security Console");
        config.setExposureAnalyticsRegion(ExposureAnalyticsRegion.US_EAST_1);
        ExposureAnalyticsUrlManager urlManager = new ExposureAnalyticsUrlManager();
        urlManager.setNSCConfig(config);
        ExposureAnalyticsService service = new ExposureAnalyticsService();
        service.setNSCConfig(config);
        service.setExposureAnalyticsUrlManager(urlManager);
        service.setLicenseManager(new NSCLicenseManager(new LicenseManager("SN-1", m_rootDirectory.resolve("licenses").toFile())));
        service.setIdpService(new IdpServiceStandIn());
        service.setRootDirectory(m_rootDirectory.toFile());

        IllegalStateException refused = assertThrows(IllegalStateException.class, service::refreshIdpMetadata);
        assertEquals("The agent key could not be found. Registration will be aborted.", refused.getMessage());
    }
}
