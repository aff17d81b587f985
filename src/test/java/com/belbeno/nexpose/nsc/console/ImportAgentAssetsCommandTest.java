package com.belbeno.nexpose.nsc.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.belbeno.document.asset.Asset;
import com.belbeno.document.asset.AssetDocument;
import com.belbeno.document.asset.Endpoint;
import com.belbeno.document.asset.EndpointDetails;
import com.belbeno.document.asset.OperatingSystem;
import com.belbeno.document.asset.OsFingerprints;
import com.belbeno.document.asset.Service;
import com.belbeno.nexpose.nsc.NSCConfig;
import com.belbeno.nexpose.nsc.exposure.analytics.asset.integration.AgentAssetIntegrationService;
import com.belbeno.nexpose.nsc.exposure.analytics.asset.integration.AssetDocumentToAssessmentMapper;
import com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider;

import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

/**
 * The "import agent-assets" console command, matched and run as the console runs a typed command, with
 * the console's agent asset integration service.
 */
class ImportAgentAssetsCommandTest
{
	private static String run(String commandLine) throws Exception
	{
		ImportAgentAssetsCommand command = new ImportAgentAssetsCommand();
		return command.execute(command.match(commandLine));
	}

	/**
	 * A window that ends before it starts, spans more than the backfill days or is not in the
	 * command's form is refused; a right window is refused too while Exposure Analytics is not
	 * licensed, even with its setting on.
	 */
	@Test
	void refusesBadWindowsAndAnUnlicensedImport() throws Exception
	{
		NSCConfig config = new NSCConfig("console");
		config.setExposureAnalyticsEnabled(true);
		AgentAssetIntegrationService service = new AgentAssetIntegrationService();
		service.setNSCConfig(config);
		new NSCAvoidUsingMeBeanProvider().setAgentAssetIntegrationService(service);
		try
		{
			assertNull(new ImportAgentAssetsCommand().match("import agent-assets 2026-03-14T10-UTC 2026-03-15T10-UTC 2026-03-16T10-UTC"));
			assertEquals("Start time cannot be after end time", run("import agent-assets 2026-03-15T10-UTC 2026-03-14T10-UTC"));
			assertEquals("Start time cannot be more than 7 days before end time",
				run("import agent-assets 2026-03-01T10-UTC 2026-03-14T10-UTC"));
			assertEquals("There was an error executing this command.\n\nThe following error occured:\n\nUnparseable date: \"15.03.2026\"",
				run("import agent-assets 15.03.2026"));
			assertEquals("Failed to start ea asset integration. Exposure Analytics has been disabled.",
				run("import agent-assets 2026-03-14T10-UTC 2026-03-15T10-UTC"));
		}
		finally
		{
			new NSCAvoidUsingMeBeanProvider().setAgentAssetIntegrationService(null);
		}
	}

	/**
	 * A downloaded agent asset document keeps the version of its operating system when mapped for
	 * the import.
	 */
	@Test
	void mappedAgentAssetKeepsItsOperatingSystemVersion()
	{
		OperatingSystem os = new OperatingSystem().withVendor("Microsoft").withFamily("Windows").withProduct("Windows Server")
			.withVersion("2019").withCertainty(0.9).withSource("agent");
		AssetDocument document = new AssetDocument().withAsset(new Asset().withOsFingerprints(
			new OsFingerprints().withBestFingerprint(os).withAlternativeFingerprints(new HashSet<>())));
		assertEquals("2019", new AssetDocumentToAssessmentMapper().map(document).getAsset().getOperatingSystem().getVersion());
	}

	/**
	 * A service fingerprint of an agent asset keeps its fractional certainty when mapped for the import.
	 */
	@Test
	void mappedAgentServiceKeepsItsCertainty()
	{
		EndpointDetails details = new EndpointDetails().withServices(Collections.singleton(new Service().withName("HTTP").withCertainty(0.85)));
		AssetDocument document = new AssetDocument().withAsset(new Asset().withEndpoints(
			Collections.singletonMap(new Endpoint().withPort(80L).withProtocol(Endpoint.Protocol.TCP), details)));
		assertEquals(0.85f, new AssetDocumentToAssessmentMapper().map(document).getAsset().getEndpoints().iterator().next()
			.getServices().first().getCertainty());
	}
}
