package com.belbeno.nexpose.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.belbeno.nexpose.nsc.license.NSCLicenseManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The "show licenses" console command of a console whose licence directory holds no verified licence.
 */
class ShowLicensesCommandTest
{
	@TempDir
	Path m_licenseDir;

	@Test
	void aConsoleWithoutAVerifiedLicenseListsNone() throws Exception
	{
		Files.write(m_licenseDir.resolve("console.lic"), "<license><licenseID>L-1</licenseID></license>".getBytes(StandardCharsets.UTF_8));
		ShowLicensesCommand command = new ShowLicensesCommand(new NSCLicenseManager(new LicenseManager("SN-1", m_licenseDir.toFile())));

		assertNotNull(command.match("show licenses"));
		assertNotNull(command.match("  licences "));
		assertNull(command.match("show license"));
		assertEquals("No valid licenses found.", command.execute(command.match("licenses")));
	}
}
