package com.belbeno.nex.domain.discovery;

/**
 * The DHCP service that discovery events come from.
 */
public enum DiscoverySource
{
	MICROSOFT_DHCP,
	INFOBLOX_TRINZIC
}
