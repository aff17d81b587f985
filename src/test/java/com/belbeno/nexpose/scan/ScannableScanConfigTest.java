package com.belbeno.nexpose.scan;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nexpose.site.SiteConfig;

import org.junit.jupiter.api.Test;

/**
 * The configuration of one scan, built from a site's template.
 */
class ScannableScanConfigTest
{
	@Test
	void replacingTheScanConfigLeavesTheTemplateAlone()
	{
		SiteConfig template = new SiteConfig(new SiloID("default"));
		ScanConfig siteScanConfig = new ScanConfig();
		template.addScanConfig(siteScanConfig);

		ScannableScanConfig scan = new ScannableScanConfig(template, ScanType.SCAN_TYPE_ADHOC);
		ScanConfig other = new ScanConfig();
		scan.setScanConfig(other);
		assertSame(other, scan.getScanConfig());
		assertSame(siteScanConfig, template.getScanConfig());
	}
}
