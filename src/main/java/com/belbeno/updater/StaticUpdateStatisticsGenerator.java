package com.belbeno.updater;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds the statistics it was built with.
 */
public class StaticUpdateStatisticsGenerator implements IUpdateStatisticsGenerator
{
   private final Map<String, String> m_statistics;

   public StaticUpdateStatisticsGenerator(Map<String, String> statistics)
   {
      m_statistics = new HashMap<>(statistics);
   }

   @Override
   public void generateStatistics(Map<String, String> statistics)
   {
      statistics.putAll(m_statistics);
   }
}
