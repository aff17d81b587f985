package com.belbeno.assessment.policy.plugin.oval;

/**
 * The classes of OVAL definitions.
 */
public enum OvalClassEnumeration {
    COMPLIANCE,
    INVENTORY,
    MISCELLANEOUS,
    PATCH,
    VULNERABILITY
}
