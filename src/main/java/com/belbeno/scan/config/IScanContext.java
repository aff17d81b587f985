package com.belbeno.scan.config;

/**
 * A scan under way, with its configuration.
 */
public interface IScanContext
{
   IReteConfig getScanConfig();
}
