package com.belbeno.nexpose.nsc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.nexpose.nse.NSE;
import com.belbeno.nexpose.util.VersionInfoUtil;

import java.io.File;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console's version, as "ver" shows it, comes from the product bundle and the shipped version file
 * (shared/conf/versionInfo beside the console directory).
 */
class ConsoleProductInfoTest
{
	@Test
	void readsTheShippedVersion()
	{
		ConsoleProductInfo info = new ConsoleProductInfo(new File("install/nsc"), ResourceBundle.getBundle(NSC.class.getName()),
			System.getProperties(), new VersionInfoUtil());

		assertEquals("1.0.0", info.getProductVersion());
		assertEquals("1.0.0_1", info.getSoftwareRevision());
	}

	/**
	 * The local engine that the console makes reads its version from its own product bundle.
	 */
	@Test
	void theLocalEngineReadsItsVersion(@TempDir File engineDir) throws Exception
	{
		assertEquals("1.0.0", new NSE(engineDir).getProductVersion());
	}
}
