package com.belbeno.nexpose.nsc.api.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.nexpose.nsc.json.mappers.APIObjectMapperFactory;
import com.belbeno.nexpose.scan.ScanStatistics;
import com.belbeno.spring.mvc.request.RequestContextServerHttpRequestProvider;
import com.belbeno.spring.rest.json.JacksonRESTIntrospector;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.StaticMessageSource;

/**
 * A scan's vulnerability counts as the API shows them.
 */
class ScanVulnerabilitiesResourceTest
{
    @Test
    void showsEachNotVulnerableCountUnderItsName()
    {
        int[] bySeverity = new int[11];
        ScanStatistics statistics = new ScanStatistics(false, false, (byte) 0, 0L, 0L, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            bySeverity, bySeverity, bySeverity, 3, 5, 0, 0, 0, 0);

        JsonNode shown = new APIObjectMapperFactory(new StaticMessageSource(), new RequestContextServerHttpRequestProvider(), null,
            new JacksonRESTIntrospector(), null).newInstance().valueToTree(new ScanVulnerabilitiesResource(statistics));

        assertEquals(3, shown.get("nonExploitableVulnerabilities").asInt());
        assertEquals(5, shown.get("notVulnerabilityVersions").asInt());
    }
}
