package com.belbeno.nexpose.report.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.assessment.policy.license.ILicenseManager;
import com.belbeno.license.LicenseStatus;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.report.ReportSectionConfig;
import com.belbeno.nexpose.report.ReportTemplate;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A document template of a PCI section, under a licence with and without the PCI option.
 */
class ReportLicenseCheckerTest
{
	private static boolean licensed(List<String> options) throws Exception
	{
		ReportTemplate template = new ReportTemplate();
		template.addReportSection(new ReportSectionConfig("PCIReportCard", Collections.emptyMap()));
		return new ReportLicenseChecker(FeatureSet.getFeatureSet(new ILicenseManager()
		{
			public boolean isLicensedOption(String optionName) { return options.contains(optionName); }
			public Iterable<String> getLicensedOptions() { return options; }
			public LicenseStatus getLicenseStatusWithoutPerpetual() { return LicenseStatus.ACTIVATED; }
		})).isReportTemplateLicensed(template);
	}

	@Test
	void aPCISectionNeedsThePCIOption() throws Exception
	{
		assertFalse(licensed(List.of()));
		assertTrue(licensed(List.of("PCI")));
	}
}
