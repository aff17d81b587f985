package com.belbeno.nexpose.nsc.api.legacy.v1_2.role;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "RoleListingResponse")
public class RoleListingResponse extends Response
{
	/**
	 * Starts empty, so the getter returns null only if setRoleSummaries is given null.
	 */
	protected List<RoleSummary> m_roleSummaries = new ArrayList<RoleSummary>();

	/**
	 * Do not use this constructor; it may not be invoked.
	 */
	RoleListingResponse()
	{
		super(null);
		throw new RuntimeException("The default constructor may not be invoked.");
	}

	public RoleListingResponse(String syncId)
	{
		super(syncId);
	}

	/**
	 * Creates a new instance of this response with role summaries but does not
	 * specify a sync identifier.
	 * 
	 * @param roleSummaries
	 *            List of role summaries
	 */
	public RoleListingResponse(List<RoleSummary> roleSummaries)
	{
		// The sync id stays null here.
		super(null);
		setRoleSummaries(roleSummaries);
	}

	/**
	 * Creates a new instance of this response.
	 * 
	 * @param syncId
	 *            Mandatory synchronization identifier
	 * @param roleSummaries
	 *            List of role summaries
	 */
	public RoleListingResponse(String syncId, List<RoleSummary> roleSummaries)
	{
		super(syncId);
		setRoleSummaries(roleSummaries);
	}

	@XmlElement(name = "RoleSummary")
	public List<RoleSummary> getRoleSummaries()
	{
		return m_roleSummaries;
	}

	public void setRoleSummaries(List<RoleSummary> roleSummaries)
	{
		// The list is stored as given, not copied, so later changes by the caller show in the
		// response.
		m_roleSummaries = roleSummaries;
	}
}
