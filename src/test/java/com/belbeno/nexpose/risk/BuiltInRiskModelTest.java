package com.belbeno.nexpose.risk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.system.silo.RequestSiloIDProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A silo's risk models load in the silo's task, as the start and the temporal risk update load them: the
 * silo comes from the task, and the shipped built-in model scores vulnerabilities with a temporal formula.
 */
class BuiltInRiskModelTest
{
	@TempDir
	Path m_riskDir;

	@Test
	void defaultModelLoadsInASiloTask() throws Throwable
	{
		Files.createDirectories(m_riskDir.resolve("builtin"));
		Files.createDirectories(m_riskDir.resolve("custom"));
		Files.copy(Paths.get("install/shared/riskStrategies/builtin/real_risk.xml"), m_riskDir.resolve("builtin/real_risk.xml"));
		RiskFileSystem files = new RiskFileSystem(m_riskDir, Collections.singletonList("xml"), Collections.singletonMap(RiskModel.class, "xml"));
		RequestSiloIDProvider siloIDProvider = new RequestSiloIDProvider();
		files.setSiloIDProvider(siloIDProvider);

		RiskModel model = new AdminSiloTask<>("risk", new SiloID("north"), () -> {
			assertEquals(new SiloID("north"), siloIDProvider.getID());
			return files.getRiskModel(RiskService.DEFAULT_RISK_MODEL_ID);
		}).runSynchronously();

		assertEquals("Real Risk", model.getName());
		assertTrue(model.getVulnerabilityStrategy().isTemporal());
	}
}
