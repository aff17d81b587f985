package com.belbeno.nex.nsc.ticket;

import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.vulnerability.IdentifiableVulnerability;

import java.util.ArrayList;
import java.util.List;

/**
 * A remediation ticket: the vulnerabilities of an asset that a user is assigned to fix, and its history.
 */
public class Ticket
{
	private TicketID m_ticketID;
	private String m_ticketName;
	private TicketState m_ticketState;
	private int m_priority;
	private UserID m_assigneeID;
	private String m_assignee;
	private String m_creator;
	private AssetID m_assetID;
	private String m_assetAddress;
	private long m_openDate;
	private List<IdentifiableVulnerability> m_vulnerabilities = new ArrayList<>();
	private List<TicketAction> m_ticketActions = new ArrayList<>();

	/**
	 * @return Whether the ticket is not stored yet.
	 */
	public boolean isNew()
	{
		return m_ticketID == null;
	}

	public TicketID getTicketID()
	{
		return m_ticketID;
	}

	public void setTicketID(TicketID ticketID)
	{
		m_ticketID = ticketID;
	}

	public String getTicketName()
	{
		return m_ticketName;
	}

	public void setTicketName(String ticketName)
	{
		m_ticketName = ticketName;
	}

	public TicketState getTicketState()
	{
		return m_ticketState;
	}

	public void setTicketState(TicketState ticketState)
	{
		m_ticketState = ticketState;
	}

	public int getPriority()
	{
		return m_priority;
	}

	public void setPriority(int priority)
	{
		m_priority = priority;
	}

	public UserID getAssigneeID()
	{
		return m_assigneeID;
	}

	public void setAssigneeID(UserID assigneeID)
	{
		m_assigneeID = assigneeID;
	}

	/**
	 * @return The login name of the assignee.
	 */
	public String getAssignee()
	{
		return m_assignee;
	}

	public void setAssignee(String assignee)
	{
		m_assignee = assignee;
	}

	/**
	 * @return The login name of the user who opened the ticket.
	 */
	public String getCreator()
	{
		return m_creator;
	}

	public void setCreator(String creator)
	{
		m_creator = creator;
	}

	public AssetID getAssetID()
	{
		return m_assetID;
	}

	public void setAssetID(AssetID assetID)
	{
		m_assetID = assetID;
	}

	public String getAssetAddress()
	{
		return m_assetAddress;
	}

	public void setAssetAddress(String assetAddress)
	{
		m_assetAddress = assetAddress;
	}

	/**
	 * @return The time the ticket was opened, in milliseconds since the epoch.
	 */
	public long getOpenDate()
	{
		return m_openDate;
	}

	public void setOpenDate(long openDate)
	{
		m_openDate = openDate;
	}

	public List<IdentifiableVulnerability> getVulnerabilities()
	{
		return m_vulnerabilities;
	}

	public void setVulnerabilities(List<IdentifiableVulnerability> vulnerabilities)
	{
		m_vulnerabilities = vulnerabilities;
	}

	public void addVulnerability(IdentifiableVulnerability vulnerability)
	{
		m_vulnerabilities.add(vulnerability);
	}

	public List<TicketAction> getTicketActions()
	{
		return m_ticketActions;
	}

	public void setTicketActions(List<TicketAction> ticketActions)
	{
		m_ticketActions = ticketActions;
	}

	public void addTicketAction(TicketAction ticketAction)
	{
		m_ticketActions.add(ticketAction);
	}
}
