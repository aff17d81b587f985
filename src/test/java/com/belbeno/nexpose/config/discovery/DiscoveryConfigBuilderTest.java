package com.belbeno.nexpose.config.discovery;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nex.nsc.site.discovery.DiscoveryType;

import org.junit.jupiter.api.Test;

/**
 * A discovery connection built again from a stored one, as an update of the connection builds it.
 */
class DiscoveryConfigBuilderTest
{
    /**
     * An AWS connection restricted to the site's engine stays restricted when built again from itself.
     */
    @Test
    void seedingKeepsTheAWSRestriction()
    {
        DiscoveryConfig restricted = DiscoveryConfigBuilder.newInstance().setType(DiscoveryType.AWS).setName("cloud").setRegion("us-east-1")
            .setCredentials("key", "secret").setIsAWSRestricted(true).create();
        assertTrue(DiscoveryConfigBuilder.newInstance().seedWith(restricted).create().isAWSRestricted());
    }
}
