package com.belbeno.nexpose.nsc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.log.LoggerConstants;
import com.belbeno.support.ISupportPackage;
import com.belbeno.support.Support;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console logs to logs/nsc.log of its directory besides the standard output (nsc/conf/log4j.properties),
 * and its support package, to which NSCSupport adds that directory, holds the log.
 */
class SupportPackageLogTest
{
	@TempDir
	File m_root;

	@Test
	void theSupportPackageHoldsTheConsoleLog() throws Exception
	{
		Properties config = new Properties();
		try (InputStream in = new FileInputStream("install/nsc/conf/log4j.properties"))
		{
			config.load(in);
		}
		// the console runs in its directory, here the test's
		config.setProperty("log4j.appender.file.File",
			new File(new File(m_root, ISupportConstants.NSC_DIR), config.getProperty("log4j.appender.file.File")).getPath());
		PropertyConfigurator.configure(config);
		try
		{
			LoggerConstants.DEFAULT_LOGGER.info("Support package test.");
		}
		finally
		{
			LogManager.resetConfiguration();
			PropertyConfigurator.configure(getClass().getResource("/log4j.properties"));
		}

		File logs = new File(m_root, ISupportConstants.NSC_LOG_DIR);
		Support support = new Support()
		{
			{
				m_mainLogDirectory = logs;
			}
		};
		File packageFile;
		try (ISupportPackage supportPackage = support.createSupportPackage())
		{
			supportPackage.addDirectory(logs);
			packageFile = supportPackage.getPackageFile();
		}
		try (ZipFile zip = new ZipFile(packageFile))
		{
			List<String> logEntries = zip.stream().map(entry -> entry.getName()).filter(name -> name.startsWith("logs/")).collect(Collectors.toList());
			assertEquals(List.of("logs/nsc.log"), logEntries);
			assertTrue(new String(zip.getInputStream(zip.getEntry("logs/nsc.log")).readAllBytes(), StandardCharsets.UTF_8)
				.contains("Support package test."));
		}
		packageFile.delete();
	}
}
