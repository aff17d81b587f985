package com.belbeno.net.snmp;

public class SNMPv3UserCredentials {
}
