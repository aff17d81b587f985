package com.belbeno.nexpose.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.multitenant.silo.SiloID;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The settings of a silo's scheduler: its own job store and data sources, and the thread pool of
 * conf/quartz_config.xml or, without that file, the default one.
 */
class QuartzConfigurationParserTest
{
	@TempDir
	Path m_installDir;

	@Test
	void eachSiloGetsItsOwnStoreAndTheConfiguredThreadPool() throws Exception
	{
		Path conf = Files.createDirectories(m_installDir.resolve("conf"));
		Files.write(conf.resolve("quartz_config.xml"), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n"
				+ "<entry key=\"org.quartz.threadPool.threadCount\">25</entry>\n"
				+ "<entry key=\"org.quartz.threadPriority.threadCount\">7</entry>\n"
				+ "<entry key=\"org.quartz.threadPool.threadsInheritContextClassLoaderOfInitializingThread\">false</entry>\n"
				+ "</properties>\n").getBytes(StandardCharsets.UTF_8));

		Properties north = new QuartzConfigurationParser(m_installDir.toFile()).getProperties(new SiloID("north"));
		assertEquals("north", north.get("org.quartz.scheduler.instanceName"));
		assertEquals("north_TxDS", north.get("org.quartz.jobStore.dataSource"));
		assertEquals("north_nonManagedTxDS", north.get("org.quartz.jobStore.nonManagedTXDataSource"));
		assertEquals("north", north.get("org.quartz.dataSource.north_TxDS.siloID"));
		assertEquals(SiloConnectionProvider.class.getName(), north.get("org.quartz.dataSource.north_TxDS.connectionProvider.class"));
		assertEquals(SiloTransactionConnectionProvider.class.getName(),
				north.get("org.quartz.dataSource.north_nonManagedTxDS.connectionProvider.class"));
		assertEquals("25", north.get("org.quartz.threadPool.threadCount"));
		assertEquals("7", north.get("org.quartz.threadPriority.threadCount"));
		assertEquals("false", north.get("org.quartz.threadPool.threadsInheritContextClassLoaderOfInitializingThread"));

		Properties fallback = new QuartzConfigurationParser(new File(m_installDir.toFile(), "missing")).getProperties(new SiloID("south"));
		assertEquals("south_TxDS", fallback.get("org.quartz.jobStore.dataSource"));
		assertEquals("10", fallback.get("org.quartz.threadPool.threadCount"));
		assertEquals("5", fallback.get("org.quartz.threadPriority.threadCount"));
		assertEquals("true", fallback.get("org.quartz.threadPool.threadsInheritContextClassLoaderOfInitializingThread"));
	}
}
