/*
 * Refers to one user by numeric id, serialized as id; the no-argument constructor leaves the id at
 * 0 until setUserID or Jackson sets it.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.nexpose.nsc.api.legacy.v2.Resource;

public class SiteUserResource extends Resource
{
	private int m_userID;

	public SiteUserResource()
	{
		// public constructor
	}

	public SiteUserResource(int userID)
	{
		m_userID = userID;
	}

	@JsonProperty(value = "id")
	public int getUserID()
	{
		return m_userID;
	}

	@JsonProperty(value = "id")
	public void setUserID(int userID)
	{
		m_userID = userID;
	}
}
