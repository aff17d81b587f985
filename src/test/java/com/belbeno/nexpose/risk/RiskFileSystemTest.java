package com.belbeno.nexpose.risk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A custom risk model saved by the console and loaded again scores a service as its formula says.
 */
class RiskFileSystemTest
{
	@TempDir
	Path m_riskDir;

	@Test
	void savedModelLoadsBackWithAFormulaThatScoresTheSame() throws Exception
	{
		Files.createDirectories(m_riskDir.resolve("custom"));
		RiskFileSystem files = new RiskFileSystem(m_riskDir, Collections.singletonList("xml"),
				Collections.singletonMap(RiskModel.class, "xml"));

		// round(sqrt(weight * 2 + 2^3) - 10 / 4)
		RiskModel model = new RiskModel("weighted", "Weighted services", "Service weight doubled");
		model.setServiceStrategy(new ServiceRiskStrategy(new Round(new Subtract(
				new SquareRoot(new Add(new Multiply(new ServiceTypeRiskFactor(), new StaticRiskFactor(2)),
						new Power(new StaticRiskFactor(2), new StaticRiskFactor(3)))),
				new Divide(new StaticRiskFactor(10), new StaticRiskFactor(4))))));
		files.saveGlobalRiskModel(model, "weighted.xml");

		assertNull(files.getGlobalRiskModel("missing"));
		RiskModel loaded = files.getGlobalRiskModel("weighted");
		assertEquals("weighted", loaded.getID());
		assertEquals("Weighted services", loaded.getName());
		assertEquals("Service weight doubled", loaded.getDescription());
		assertFalse(loaded.getServiceStrategy().isTemporal());

		RiskUpdateContext context = new RiskUpdateContext(loaded, false, new RiskConfig(), 0L, 1000L);
		assertFalse(context.requireTemporalUpdate());
		context.getServiceRiskContext().setService(5, "HTTP", 28f);
		RiskCriterion formula = loaded.getServiceStrategy().getRiskCriterion();
		assertEquals(6f, formula.calculateRisk(context));
		context.getServiceRiskContext().setService(6, "SSH", 4f);
		assertEquals(2f, formula.calculateRisk(context));

		assertTrue(new RiskUpdateContext(loaded, false, new RiskConfig(), 0L, 36L * 3600 * 1000).requireTemporalUpdate());
	}
}
