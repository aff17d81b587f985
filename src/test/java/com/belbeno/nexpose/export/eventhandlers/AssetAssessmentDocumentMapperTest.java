package com.belbeno.nexpose.export.eventhandlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.document.asset.OsFingerprints;
import com.belbeno.model.asset.Asset;
import com.belbeno.model.asset.Fingerprint;
import com.belbeno.model.asset.OperatingSystem;
import com.belbeno.model.asset.assessment.AssetAssessment;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * An asset mapped to the document that the asset events and the domain export stream.
 */
class AssetAssessmentDocumentMapperTest
{
	/**
	 * An asset with two operating system fingerprints keeps both in its document, the surer one
	 * as the best.
	 */
	@Test
	void mappedAssetKeepsEveryOperatingSystemFingerprint()
	{
		Asset asset = new Asset();
		asset.addOperatingSystem(new Fingerprint<>(0.6f, new OperatingSystem("Microsoft", "Windows", "Windows Server", "2016", "x86_64", "General"), "scan"));
		asset.addOperatingSystem(new Fingerprint<>(0.9f, new OperatingSystem("Microsoft", "Windows", "Windows Server", "2019", "x86_64", "General"), "agent"));
		OsFingerprints fingerprints = new AssetAssessmentDocumentMapper("console", "default").mapAsset(new AssetAssessment(asset)).getOsFingerprints();
		assertEquals("2019", fingerprints.getBestFingerprint().getVersion());
		assertEquals("[2016, 2019]", fingerprints.getAlternativeFingerprints().stream()
			.map(os -> os.getVersion()).sorted().collect(Collectors.toList()).toString());
	}
}
