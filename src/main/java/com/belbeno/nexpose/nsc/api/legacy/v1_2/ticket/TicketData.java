/*
 * Adds a list of vulnerabilities, wrapped in a Vulnerabilities element, to the base name, assignee
 * and priority, and keeps the list reference from ever being null.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.ticket;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class TicketData extends BaseTicketData
{
	protected List<TicketVulnerability> m_vulnerabilities;

	/**
	 * Starts with an empty, mutable list; the base fields keep their no-arg defaults.
	 */
	public TicketData()
	{
		setVulnerabilities(new ArrayList<TicketVulnerability>());
	}

	public TicketData(String ticketName, String assignedTo, TicketPriority priority, List<TicketVulnerability> vulnerabilities)
	{
		super(ticketName, assignedTo, priority);
		setVulnerabilities(vulnerabilities);
	}

	@XmlElementWrapper(name = "Vulnerabilities")
	@XmlElement(name = "Vulnerability", required = true)
	public List<TicketVulnerability> getVulnerabilities()
	{
		return m_vulnerabilities;
	}

	/**
	 * Only null is rejected and an empty list is accepted. The list is stored by reference, so
	 * later changes made through the getter affect this object.
	 */
	public void setVulnerabilities(List<TicketVulnerability> vulnerabilities)
	{
		if(vulnerabilities == null) {
			throw new IllegalArgumentException("The ticket vulnerabilities cannot be null");
		}
		m_vulnerabilities = vulnerabilities;
	}
}
