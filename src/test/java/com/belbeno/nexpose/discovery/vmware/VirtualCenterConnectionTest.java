package com.belbeno.nexpose.discovery.vmware;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belbeno.nex.nsc.site.discovery.DiscoveryProtocol;
import com.belbeno.nexpose.discovery.service.DiscoveryAssetServiceException;

import org.junit.jupiter.api.Test;

/**
 * The connection to a virtualization server that the discovery of its virtual machines opens.
 */
class VirtualCenterConnectionTest
{
    @Test
    void aConnectionWithoutATrustStoreLeavesTheJvmsCertificateChecksAsTheyAre()
    {
        System.clearProperty("axis.socketSecureFactory");

        // No server answers here, so the connection fails after it has been set up.
        assertThrows(DiscoveryAssetServiceException.class,
            () -> new VirtualCenterConnection("127.0.0.1", "admin", "secret", null, 443, DiscoveryProtocol.HTTPS));

        assertNull(System.getProperty("axis.socketSecureFactory"));
    }
}
