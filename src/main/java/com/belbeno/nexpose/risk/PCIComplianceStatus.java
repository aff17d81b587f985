package com.belbeno.nexpose.risk;

/**
 * Whether an asset or vulnerability passes or fails PCI compliance. Clients send the ordinal, so the order stays.
 */
public enum PCIComplianceStatus
{
    PASS, FAIL;
}
