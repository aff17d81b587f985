package com.belbeno.nex.system.silo;

/**
 * A setting that each silo stores.
 */
public enum SiloSetting
{
	ICS_FEED_UID,
	CONTROL_SCAN_ENABLED,
	CROSS_SITE_CORRELATION_ENABLED
}
