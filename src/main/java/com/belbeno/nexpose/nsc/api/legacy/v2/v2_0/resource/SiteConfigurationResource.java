/*
 * Declares a Resource subtype that adds no fields or behavior of its own.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource;

import com.belbeno.nexpose.nsc.api.legacy.v2.Resource;

public class SiteConfigurationResource extends Resource 
{
	public SiteConfigurationResource()
	{
	}
}
