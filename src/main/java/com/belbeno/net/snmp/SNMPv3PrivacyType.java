package com.belbeno.net.snmp;

/**
 * The SNMPv3 privacy (encryption) protocols.
 */
public enum SNMPv3PrivacyType {
    NOPRIV,
    DES,
    AES128,
    AES192,
    AES256
}
