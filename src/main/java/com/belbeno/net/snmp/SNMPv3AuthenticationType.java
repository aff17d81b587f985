package com.belbeno.net.snmp;

public enum SNMPv3AuthenticationType {
}
