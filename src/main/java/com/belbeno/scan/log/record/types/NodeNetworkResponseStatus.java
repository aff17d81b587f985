package com.belbeno.scan.log.record.types;

/**
 * How a node answered the scan on the network: alive, dead, behind a filter, with a name that did
 * not resolve, or excluded from the scan.
 */
public enum NodeNetworkResponseStatus
{
   ALIVE,
   DEAD,
   FILTERED,
   UNRESOLVED,
   EXCLUDED
}
