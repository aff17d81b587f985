package com.belbeno.nexpose.nsc.appspider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.model.asset.Asset;
import com.belbeno.model.asset.assessment.AssetAssessment;
import com.belbeno.model.asset.assessment.type.AssessmentResultStatus;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityCheckResult;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.model.asset.types.EndpointNaturalID;
import com.belbeno.nex.nsc.asset.correlation.AssetCorrelationService;
import com.belbeno.nex.nsc.asset.correlation.Correlation;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.nsc.appspider.model.PreProcessedData;
import com.belbeno.nexpose.vuln.mapping.VulnerabilityMapper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

/**
 * Importing a vulnerability summary file: the first pass gathers the scan times and the IPs, the
 * second builds each IP's assessment from the attacks that map to a vulnerability.
 */
class AppSpiderAssetAssessmentParserTest {

    private static final String XML = "<VulnSummary><ScanStartTime>2020-01-02 10:00:00</ScanStartTime>"
        + "<ScanEndTime>2020-01-02 11:00:00</ScanEndTime><UTCOffset>2</UTCOffset><VulnList>"
        + "<Vuln><WebSite>http://10.0.0.5:8080/app</WebSite><WebSiteIP>10.0.0.5</WebSiteIP>"
        + "<VulnUrl>http://10.0.0.5:8080/app/login</VulnUrl><AttackList>"
        + "<Attack><AttackId>A1</AttackId><AttackValue>' or 1=1</AttackValue></Attack>"
        + "<Attack><AttackId>UNKNOWN</AttackId></Attack></AttackList></Vuln>"
        + "<Vuln><WebSite>https://10.0.0.6/</WebSite><WebSiteIP>10.0.0.6</WebSiteIP>"
        + "<AttackList><Attack><AttackId>UNKNOWN</AttackId></Attack></AttackList></Vuln>"
        + "</VulnList></VulnSummary>";

    private static final VulnerabilityMapper MAPPER = key -> "A1".equals(key) ? new VulnerabilityNaturalID("sql-injection") : null;

    private static InputStream xml() {
        return new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void importsTheMappedAttacksOfEachIP() throws Exception {
        PreProcessedData data = AppSpiderAssetAssessmentParser.getPreprocessingData(xml());
        assertEquals(new LinkedHashSet<>(Arrays.asList("10.0.0.5", "10.0.0.6")), data.getIps());
        assertEquals(2, data.getHeaderData().getUTCOffset());

        AppSpiderAssetAssessmentParser.setAssetCorrelationService(new AssetCorrelationService() {
            @Override
            public Correlation correlate(Asset asset, SiteID siteID) {
                return new Correlation(null, 0);
            }
        });
        AssetAssessment assessment = AppSpiderAssetAssessmentParser.getAssetAssessmentForAsset("10.0.0.5", new SiteID(1), xml(),
            data.getHeaderData(), MAPPER);
        assertEquals(AppSpiderAssetAssessmentParser.parseLongDate("2020-01-02 10:00:00", 2), assessment.getAssetAssessmentStartTime());
        Map<EndpointNaturalID, Collection<VulnerabilityCheckResult>> results = assessment.getVulnerabilityAssessment().getResultsByEndpoints();
        assertEquals(1, results.size());
        assertEquals(8080, (int) results.keySet().iterator().next().getPort());
        List<VulnerabilityCheckResult> found = (List<VulnerabilityCheckResult>) results.values().iterator().next();
        assertEquals(1, found.size());
        assertEquals(new VulnerabilityNaturalID("sql-injection"), found.get(0).getAssessmentID());
        assertEquals(AssessmentResultStatus.VULNERABLE_EXPL, found.get(0).getStatus());
        assertTrue(found.get(0).getProof().contains("A1"));

        // Only unmapped attacks: no assessment.
        assertNull(AppSpiderAssetAssessmentParser.getAssetAssessmentForAsset("10.0.0.6", new SiteID(1), xml(),
            data.getHeaderData(), MAPPER));
    }

    /**
     * The file's times are UTC moved by its offset, whatever the server's own zone.
     */
    @Test
    void readsTheTimesAlikeInEveryServerZone() {
        DateTimeZone zone = DateTimeZone.getDefault();
        DateTimeZone.setDefault(DateTimeZone.forID("America/New_York"));
        try {
            assertEquals(Instant.parse("2020-01-02T12:00:00Z").toEpochMilli(), AppSpiderAssetAssessmentParser.parseLongDate("2020-01-02 10:00:00", 2));
        } finally {
            DateTimeZone.setDefault(zone);
        }
    }
}
