package com.belbeno.nexpose.scan.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nexpose.legacy.SpringApplicationContextLocator;
import com.belbeno.nexpose.scan.ScanTemplate;
import com.belbeno.nexpose.scan.ScanTemplateService;
import com.belbeno.scan.config.BaseScanTemplate;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The built-in scan templates that the console ships, read from a copy of install/shared/scanTemplates as the
 * template service reads them at start.
 */
class BuiltinScanTemplatesTest
{
	@Test
	void shippedTemplatesLoadAsBuiltinAndPairWithTheirStoredCopies(@TempDir Path root) throws Exception
	{
		Path builtin = Files.createDirectories(root.resolve("builtin"));
		try (var files = Files.list(new File("install/shared/scanTemplates/builtin").toPath()))
		{
			for (Path file : (Iterable<Path>) files::iterator)
				Files.copy(file, builtin.resolve(file.getFileName()));
		}

		// The importer finds the console's template service in the application context.
		GenericApplicationContext context = new GenericApplicationContext();
		context.getBeanFactory().registerSingleton("scanTemplateService", new ScanTemplateService());
		context.refresh();
		SpringApplicationContextLocator.setApplicationContext(context);
		try (context; ScanTemplateFileRepository repository = new ScanTemplateFileRepository(root.toFile()))
		{
			Map<String, BaseScanTemplate> templates = new TreeMap<>();
			for (BaseScanTemplate template : repository.getScanTemplates())
				templates.put(template.getID(), template);

			assertEquals("[full-audit, full-audit-without-web-spider]", templates.keySet().toString());
			assertTrue(repository.isBuiltinScanTemplate("full-audit"));
			assertFalse(repository.isCustomGlobalScanTemplate("full-audit"));
			assertEquals("full-audit-without-web-spider", repository.getScanTemplateID("Full audit without Web Spider"));
			assertFalse(templates.get("full-audit").isWebSpiderDisabled());
			assertTrue(templates.get("full-audit-without-web-spider").isWebSpiderDisabled());
			assertFalse(templates.get("full-audit").isVulnScanDisabled());

			// The synchronizer pairs a file's template with its database copy by ID.
			ScanTemplate stored = new ScanTemplate();
			stored.setID("full-audit");
			assertEquals(templates.get("full-audit"), stored);
			assertEquals(templates.get("full-audit").hashCode(), stored.hashCode());
		}
		finally
		{
			SpringApplicationContextLocator.setApplicationContext(null);
		}
	}
}
