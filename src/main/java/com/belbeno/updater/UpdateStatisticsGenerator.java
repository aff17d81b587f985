package com.belbeno.updater;

import java.io.File;
import java.util.Map;

/**
 * Base of the generators of update statistics: it adds those of the installation in the root
 * directory (the system and the Java runtime it runs on).
 */
public abstract class UpdateStatisticsGenerator implements IUpdateStatisticsGenerator
{
   public static final String STATS_OS_NAME = "os.name";
   public static final String STATS_OS_VERSION = "os.version";
   public static final String STATS_OS_ARCH = "os.arch";
   public static final String STATS_JAVA_VERSION = "java.version";
   public static final String STATS_PROCESSORS = "system.processors";
   public static final String STATS_MAX_MEMORY = "system.memory.max";
   public static final String STATS_DISK_FREE = "system.disk.free";

   private final File m_rootDir;

   protected UpdateStatisticsGenerator(File rootDir)
   {
      m_rootDir = rootDir;
   }

   protected File getRootDir()
   {
      return m_rootDir;
   }

   @Override
   public void generateStatistics(Map<String, String> statistics)
   {
      statistics.put(STATS_OS_NAME, System.getProperty("os.name"));
      statistics.put(STATS_OS_VERSION, System.getProperty("os.version"));
      statistics.put(STATS_OS_ARCH, System.getProperty("os.arch"));
      statistics.put(STATS_JAVA_VERSION, System.getProperty("java.version"));
      statistics.put(STATS_PROCESSORS, Integer.toString(Runtime.getRuntime().availableProcessors()));
      statistics.put(STATS_MAX_MEMORY, Long.toString(Runtime.getRuntime().maxMemory()));
      if (m_rootDir != null)
         statistics.put(STATS_DISK_FREE, Long.toString(m_rootDir.getUsableSpace()));
   }
}
