package com.belbeno.scan.log.id;

/**
 * How a scan identifies a node: by its IPv4 or IPv6 address, or by its name.
 */
public enum ScanNodeIDType
{
   NODE_TYPE_IP4,
   NODE_TYPE_IP6,
   NODE_TYPE_NAME
}
