package com.belbeno.nexpose.oem;

/**
 * This interface enables other classes to retrieve {@link OEMConfig} objects. 
 * 
 */
public interface IOEMConfigProvider
{
	/**
	 * Returns the configuration holding product names, vendor contacts and branding.
	 */
	OEMConfig getOEMConfig();
}
