package com.belbeno.net.tds;

/**
 * The connection properties of the TDS protocol (Microsoft SQL Server), named as the lower-case
 * form of each constant.
 */
public enum TDSProperties {
    /** Log in with Windows (NTLM) authentication instead of a SQL Server login. */
    USEWINDOWSAUTH
}
