package com.belbeno.nexpose.discovery.sonar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.belbeno.labs.sonar.api.v2.type.Host;
import com.belbeno.model.asset.assessment.AssetAssessment;
import com.google.gson.Gson;

import org.junit.jupiter.api.Test;

/**
 * The conversion of the hosts that Sonar finds into the assessments that discovery stores.
 */
class SonarUtilsTest
{
    @Test
    void aHostWithoutDnsRecordsBecomesAnAssetWithoutAnAddress()
    {
        Host host = new Gson().fromJson("{\"ports\": [{\"port\": 443, \"protocol\": \"TCP\", \"source_date\": {\"m_time\": 1000}}]}", Host.class);

        AssetAssessment assessment = SonarUtils.convertToAssetAssessment(host);

        assertNull(assessment.getAsset().getIP());
        assertEquals(1, assessment.getAsset().getEndpoints().size());
        assertEquals(1000L, assessment.getAssetAssessmentStartTime());
    }
}
