package com.belbeno.updater;

import java.util.Map;

/**
 * Adds statistics about the installation to those sent with update requests.
 */
public interface IUpdateStatisticsGenerator
{
   void generateStatistics(Map<String, String> statistics);
}
