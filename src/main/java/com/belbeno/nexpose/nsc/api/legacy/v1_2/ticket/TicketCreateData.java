/*
 * Extends the shared ticket fields with free-text comments and the required device ID of the asset
 * the ticket concerns; the comments are wrapped in a Comments element with one Comment child each.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.ticket;

import com.belbeno.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class TicketCreateData extends TicketData
{
	private List<String> m_comments;

	/**
	 * Stays 0 until setDeviceID accepts a value.
	 */
	private long m_deviceID;

	public TicketCreateData()
	{
		m_comments = new ArrayList<String>();
	}

	@XmlElementWrapper(name = "Comments")
	@XmlElement(name = "Comment")
	public List<String> getComments()
	{
		return m_comments;
	}

	/**
	 * Stores the given list as is, with no null check; getTicketConfig iterates over it.
	 */
	public void setComments(List<String> comments)
	{
		m_comments = comments;
	}

	@XmlAttribute(name = "device-id", required = true)
	@XmlSchemaType(name = "positiveInteger")
	public long getDeviceID()
	{
		return m_deviceID;
	}

	public void setDeviceID(long deviceID)
	{
		// Delegates the positivity test to NumberUtils.isPositive and throws when that test fails.
		if(!NumberUtils.isPositive(deviceID)) {
			throw new IllegalArgumentException("The device identifier must be a positive integer");
		}
		m_deviceID = deviceID;
	}
}
