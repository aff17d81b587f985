/*
 * Backup schedule settings: the inherited maintenance fields plus a platform-independence flag and
 * a free-text description.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BackupResource extends AbstractMaintenanceResource
{
	/**
	 * Starts true, so a new backup resource is platform independent until set otherwise. The
	 * getter returns this boxed value, while the setter takes a primitive.
	 */
	private Boolean m_platformIndependent = true;
	private String m_description;

	@JsonProperty(value = "platform_independent", required = true)
	public Boolean isPlatformIndependent()
	{
		return m_platformIndependent;
	}

	@JsonProperty(value = "platform_independent", required = true)
	public void setPlatformIndependent(boolean platformIndependent)
	{
		m_platformIndependent = platformIndependent;
	}

	@JsonProperty("description")
	public String getDescription()
	{
		return m_description;
	}

	@JsonProperty("description")
	public void setDescription(String description)
	{
		m_description = description;
	}
}
