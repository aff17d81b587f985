package com.belbeno.scan.config;

/**
 * The configuration of a scan, as the scan's rule engine sees it.
 */
public interface IReteConfig
{
}
