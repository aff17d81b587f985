/*
 * Groups a site's scan blackouts under one site name; the collection is written as blackouts in
 * JSON and the name under the default property siteName.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.nexpose.nsc.api.legacy.v2.Resource;

import java.util.Collection;

public class BlackoutResource extends Resource
{
	private String m_siteName;
	private Collection<ScanBlackoutResource> m_scanBlackouts;

	@JsonProperty("blackouts")
	public Collection<ScanBlackoutResource> getScanBlackouts()
	{
		return m_scanBlackouts;
	}

	@JsonProperty("blackouts")
	public void setScanBlackouts(Collection<ScanBlackoutResource> scanBlackouts)
	{
		// Stores the given collection itself rather than a copy.
		m_scanBlackouts = scanBlackouts;
	}

	public String getSiteName()
	{
		return m_siteName;
	}

	public void setSiteName(String siteName)
	{
		m_siteName = siteName;
	}
}
