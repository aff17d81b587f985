package com.belbeno.net.snmp;

/**
 * The SNMPv3 authentication protocols.
 */
public enum SNMPv3AuthenticationType {
    NOAUTH,
    MD5,
    SHA
}
