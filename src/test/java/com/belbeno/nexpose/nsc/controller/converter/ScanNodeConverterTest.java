package com.belbeno.nexpose.nsc.controller.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.model.asset.Asset;
import com.belbeno.model.asset.assessment.AssetAssessment;
import com.belbeno.model.asset.assessment.type.AssessmentResultStatus;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityAssessment;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityCheckID;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityCheckResult;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.model.asset.types.IPAddress;
import com.belbeno.nex.nsc.vulnerability.VulnerabilityService;
import com.belbeno.nexpose.nsc.controller.dto.ScanNodeDTO;
import com.belbeno.nexpose.testdb.ScratchSchema;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * A scanned node as the scan page shows it: its vulnerabilities with the titles and severities of the content,
 * read by the vulnerability service through the shipped vulnerabilities.xml from a schema of the test's own made
 * from the shipped schema scripts.
 */
class ScanNodeConverterTest
{
	@Test
	void vulnerabilitiesTakeTitleAndSeverityFromContent() throws Exception
	{
		try (ScratchSchema schema = new ScratchSchema("scan_node_converter_test"))
		{
			schema.execute("INSERT INTO resource_strings (resource_string_id, resource_natural_key, column_name) VALUES (1, 'ssh-weak', 'title');"
				+ "INSERT INTO localized_resource_strings (localized_resource_string_id, localized_string) VALUES (1, 'Weak SSH ciphers');"
				+ "INSERT INTO languages_resource_localization_map (language_id, resource_string_id, localized_resource_string_id)"
				+ " SELECT language_id, 1, 1 FROM languages WHERE is_default;"
				+ "INSERT INTO vuln_defs (vuln_id, vuln_nexid, title, severity) VALUES (5, 'ssh-weak', 1, 7)");
			VulnerabilityAssessment found = new VulnerabilityAssessment();
			for (String vulnerability : List.of("ssh-weak", "ssh-weak", "not-in-content"))
				found.addAssetResult(new VulnerabilityCheckResult(new VulnerabilityCheckID(vulnerability + "-check"),
					new VulnerabilityNaturalID(vulnerability), AssessmentResultStatus.VULNERABLE_VERS, "", "port " + found.getAssetResults().size()));
			ScanNodeConverter converter = new ScanNodeConverter();
			converter.setVulnerabilityService(new VulnerabilityService().setDataSource(schema.getDataSource()).setQueries(schema.queries("vulnerabilities.xml")));

			ScanNodeDTO node = converter.convert(new AssetAssessment(new Asset(new IPAddress("10.0.0.9")), found));

			assertEquals("10.0.0.9", node.getIP());
			assertEquals(List.of("not-in-content null 0 1", "ssh-weak Weak SSH ciphers 7 2"), node.getVulnerabilities().stream()
				.sorted(Comparator.comparing(vulnerability -> vulnerability.getNexVulnID().getID()))
				.map(vulnerability -> vulnerability.getNexVulnID().getID() + " " + vulnerability.getTitle() + " " + vulnerability.getSeverity()
					+ " " + vulnerability.getVulnInstanceCount())
				.collect(Collectors.toList()));
		}
	}
}
