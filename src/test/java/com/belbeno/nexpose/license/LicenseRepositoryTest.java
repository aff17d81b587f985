package com.belbeno.nexpose.license;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nexpose.nsc.license.NSCLicenseManager;
import com.belbeno.nexpose.testdb.ScratchSchema;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the licences grant, kept with the shipped schema and licenses.xml: the asset limit of a silo
 * and the licensed modules.
 */
class LicenseRepositoryTest
{
	@TempDir
	Path m_licenseDir;

	/**
	 * The default silo's asset limit and the module names are stored and read back, a module once; an
	 * unlicensed console leaves the stored limit as it is.
	 */
	@Test
	void keepsAssetLimitAndModules() throws Exception
	{
		try (ScratchSchema schema = new ScratchSchema("license_repository_test"))
		{
			LicenseRepository repository = new LicenseRepository().setDataSource(schema.getDataSource())
				.setQueries(schema.queries("licenses.xml"));
			assertEquals(0, repository.getMaxAssets(SiloID.DEFAULT_SILO_ID));
			repository.setMaxAssets(SiloID.DEFAULT_SILO_ID, 50);
			assertEquals(50, repository.getMaxAssets(SiloID.DEFAULT_SILO_ID));

			repository.createLicenseModule("POLICY", "POLICY");
			repository.createLicenseModule("CENTRICS", "CENTRICS");
			repository.createLicenseModule("POLICY", "POLICY");
			assertEquals(List.of("CENTRICS", "POLICY"), repository.getLicenseModules());

			NSCLicenseManager manager = new NSCLicenseManager(new LicenseManager("SN-1", m_licenseDir.toFile()));
			manager.setLicenseRepository(repository);
			manager.synchronizeLicenseFeatures();
			assertEquals(50, repository.getMaxAssets(SiloID.DEFAULT_SILO_ID));
		}
	}
}
