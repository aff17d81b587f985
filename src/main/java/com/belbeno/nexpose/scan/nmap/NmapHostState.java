package com.belbeno.nexpose.scan.nmap;

/**
 * The state of a host as Nmap reports it.
 */
public enum NmapHostState
{
    UP, DOWN, SKIPPED, UNKNOWN;
}
