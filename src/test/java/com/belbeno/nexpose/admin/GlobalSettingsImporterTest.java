package com.belbeno.nexpose.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nex.system.silo.SiloSetting;
import com.belbeno.nexpose.risk.RiskConfig;

import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXParseException;

/**
 * The global settings that the administration page posts, read back into GlobalSettings.
 */
class GlobalSettingsImporterTest
{
	private static GlobalSettings importSettings(String body) throws Exception
	{
		GlobalSettingsImporter importer = new GlobalSettingsImporter();
		importer.parse(new StringReader("<GlobalSettings>\n" + body + "</GlobalSettings>\n"));
		return importer.getGlobalSettings();
	}

	@Test
	void readsRiskSettingsExcludedHostsAndFlags() throws Exception
	{
		GlobalSettings settings = importSettings("<riskModel id=\"temporal_plus\" recalculation_duration=\"P1D\"/>\n"
				+ "<RiskConfig includeRiskModifiers=\"TRUE\" modifyRiskScoresOnScan=\"yes\">\n"
				+ "<RiskModifiers veryHigh=\"2\" high=\"1.5\" medium=\"1\" low=\"0.75\" veryLow=\"0.5\"/>\n"
				+ "</RiskConfig><ExcludedHosts>\n"
				+ "<range from=\"10.0.0.1\" to=\"10.0.0.9\"/>\n"
				+ "<range from=\"192.168.1.5\"/>\n"
				+ "<cidr>172.16.0.0/30</cidr>\n"
				+ "<host>printer.example.com</host>\n"
				+ "</ExcludedHosts>\n"
				+ "<ControlsScan><enableControlsScan enabled=\"1\"/></ControlsScan>\n"
				+ "<AssetCorrelation enabled=\"true\"/>\n");

		assertEquals("temporal_plus", settings.getRiskModelID());
		assertEquals("P1D", settings.getRecalculationDuration());
		RiskConfig risk = settings.getRiskConfig();
		assertTrue(risk.isIncludeRiskModifier());
		assertFalse(risk.isModifyRiskScoresOnScan());
		assertEquals(2.0, risk.getVeryHighRiskModifier());
		assertEquals(1.5, risk.getHighRiskModifier());
		assertEquals(1.0, risk.getMediumRiskModifier());
		assertEquals(0.75, risk.getLowRiskModifier());
		assertEquals(0.5, risk.getVeryLowRiskModifier());

		assertEquals("[10.0.0.1 - 10.0.0.9, 172.16.0.0 - 172.16.0.3, 192.168.1.5]",
				settings.getExcludedScanTargets().addressRanges().toString());
		assertEquals("printer.example.com", settings.getExcludedScanTargets().namedHosts().get(0).getName());
		assertEquals("true", settings.getGlobalPreference(SiloSetting.CONTROL_SCAN_ENABLED));
		assertFalse(settings.isCrossSiteCorrelationEnabled());
	}

	@Test
	void refusesMissingRequiredValuesAndBadAddresses()
	{
		String risk = "<riskModel id=\"real\" recalculation_duration=\"P1D\"/>\n";
		assertThrows(SAXParseException.class, () -> importSettings("<riskModel id=\"real\"/>\n"));
		assertThrows(SAXParseException.class, () -> importSettings("<riskModel recalculation_duration=\"P1D\"/>\n"));
		assertThrows(SAXParseException.class, () -> importSettings(risk
				+ "<RiskConfig includeRiskModifiers=\"true\"></RiskConfig>\n"));
		assertThrows(SAXParseException.class, () -> importSettings(risk
				+ "<RiskConfig includeRiskModifiers=\"true\" modifyRiskScoresOnScan=\"false\">"
				+ "<RiskModifiers veryHigh=\"2\" high=\"1.5\" medium=\"1\" low=\"0.75\"/></RiskConfig>\n"));
		assertThrows(SAXParseException.class, () -> importSettings(risk
				+ "<ExcludedHosts><range to=\"10.0.0.9\"/></ExcludedHosts>\n"));
		assertThrows(SAXParseException.class, () -> importSettings(risk
				+ "<ExcludedHosts><range from=\"10.0.0.1\" to=\"10.0.0.300\"/></ExcludedHosts>\n"));
		assertThrows(SAXParseException.class, () -> importSettings(risk
				+ "<ExcludedHosts><cidr>10.0.0.0/33</cidr></ExcludedHosts>\n"));
	}
}
