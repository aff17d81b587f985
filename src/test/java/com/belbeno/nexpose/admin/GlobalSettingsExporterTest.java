package com.belbeno.nexpose.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.net.DNSName;
import com.belbeno.net.IPAddress;
import com.belbeno.nex.system.silo.SiloSetting;
import com.belbeno.nexpose.risk.RiskConfig;
import com.belbeno.nexpose.scan.ScanTargets;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/**
 * The global settings as the console's administration page reads them.
 */
class GlobalSettingsExporterTest
{
	@Test
	void writesRiskSettingsExclusionsAndFlags() throws Exception
	{
		RiskConfig risk = new RiskConfig();
		risk.setIncludeRiskModifier(true);
		risk.setVeryHighRiskModifier(2.0);
		risk.setHighRiskModifier(1.23456);
		risk.setMediumRiskModifier(1);
		risk.setLowRiskModifier(0.75);
		risk.setVeryLowRiskModifier(0.5);
		ScanTargets excluded = new ScanTargets();
		excluded.add(new IPAddress("10.0.0.1"), new IPAddress("10.0.0.9"));
		excluded.add(new IPAddress("192.168.1.5"), new IPAddress("192.168.1.5"));
		excluded.add(new DNSName("printer.example.com"));

		GlobalSettings settings = new GlobalSettings();
		settings.setRiskModelID("temporal_plus");
		settings.setRiskConfig(risk);
		settings.setExcludedScanTargets(excluded);
		settings.setSiloSetting(SiloSetting.CONTROL_SCAN_ENABLED, "TRUE");

		StringWriter xml = new StringWriter();
		GlobalSettingsExporter.export(settings, new BufferedFormattedWriter(xml));

		assertEquals("<GlobalSettings>\n"
				+ "<riskModel id=\"temporal_plus\"/>\n"
				+ "<RiskConfig includeRiskModifiers=\"true\" modifyRiskScoresOnScan=\"false\">\n"
				+ "<RiskModifiers veryHigh=\"2\" high=\"1.235\" medium=\"1\" low=\"0.75\" veryLow=\"0.5\"/>\n"
				+ "</RiskConfig><ExcludedHosts>\n"
				+ "<range from=\"10.0.0.1\" to=\"10.0.0.9\"/>\n"
				+ "<range from=\"192.168.1.5\"/>\n"
				+ "<host>printer.example.com</host>\n"
				+ "</ExcludedHosts>\n"
				+ " <ControlsScan>\n"
				+ "  <enableControlsScan enabled=\"1\"/>\n"
				+ " </ControlsScan>\n"
				+ " <AssetCorrelation enabled=\"0\">\n"
				+ " </AssetCorrelation>\n"
				+ "</GlobalSettings>\n", xml.toString().replace(System.lineSeparator(), "\n"));
	}
}
