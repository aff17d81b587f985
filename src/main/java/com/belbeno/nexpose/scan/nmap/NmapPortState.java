package com.belbeno.nexpose.scan.nmap;

/**
 * The state of a port as Nmap reports it.
 */
public enum NmapPortState
{
    OPEN, CLOSED, FILTERED, UNFILTERED, OPEN_OR_FILTERED, CLOSED_OR_FILTERED, UNKNOWN;
}
