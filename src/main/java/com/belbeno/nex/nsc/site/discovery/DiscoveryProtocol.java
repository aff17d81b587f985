package com.belbeno.nex.nsc.site.discovery;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The protocol that a discovery connection talks, and the protocols that each kind of connection may use.
 */
public enum DiscoveryProtocol
{
	HTTP,
	HTTPS,
	LDAP,
	LDAPS,
	TCP,
	UDP,
	SERVICE_PROXY;

	/** The protocols of a virtual machine manager connection. */
	public static final Set<DiscoveryProtocol> VM_DISCOVERY = Collections.unmodifiableSet(EnumSet.of(HTTP, HTTPS));

	/** The protocols of a directory connection. */
	public static final Set<DiscoveryProtocol> ACTIVEDIRECTORY_DISCOVERY = Collections.unmodifiableSet(EnumSet.of(LDAP, LDAPS));

	/** The protocols of a DHCP service connection that reads the service's log directory. */
	public static final Set<DiscoveryProtocol> DHCP_DISCOVERY = Collections.unmodifiableSet(EnumSet.of(SERVICE_PROXY));

	/** The protocols of a DHCP service connection that receives syslog events. */
	public static final Set<DiscoveryProtocol> DHCP_SYSLOG = Collections.unmodifiableSet(EnumSet.of(TCP, UDP));
}
