package com.belbeno.nex.domain.discovery;

/**
 * How discovery events are collected from a DHCP service.
 */
public enum DiscoveryCollectionMethod
{
	MICROSOFT_DHCP,
	INFOBLOX_TRINZIC,
	SYSLOG,
	DIRECTORY_WATCHER
}
