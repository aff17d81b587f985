/*
 * Builds a Ticket from the ticket XML by handling one element type per method, using the same
 * element and attribute names the exporter writes. reset creates the Ticket that the handlers
 * fill, and getTicketConfig returns it. The ticket, assignee, device and vulnerability elements
 * set fields or add entries from their attributes. An action element is assembled over three
 * steps: start_action clears the comment, data_action captures the element text, and endElement
 * reads the attributes and adds the finished TicketAction. Any required attribute that is missing
 * or empty throws SAXParseException with the current locator.
 */
package com.belbeno.nexpose.tickets;

import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.ticket.Ticket;
import com.belbeno.nex.nsc.ticket.TicketAction;
import com.belbeno.nex.nsc.ticket.TicketID;
import com.belbeno.nex.nsc.ticket.TicketState;
import com.belbeno.nex.nsc.vulnerability.IdentifiableVulnerability;
import com.belbeno.nex.nsc.vulnerability.VulnerabilityID;
import com.belbeno.xml.SAXReflectImporter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class TicketConfigImporter extends SAXReflectImporter
{
	protected Ticket m_ticket;
	protected String m_comment;
	 	
	@Override
	public void reset()
	{
		super.reset();
		// m_ticket is assigned only here, so reset must run before any start_ handler touches the
		// ticket.
		m_ticket = new Ticket();
		m_comment = null;
	}
	
	public Ticket getTicketConfig()
	{
		return m_ticket;
	}
	
	public final void start_Ticket(Attributes attr) throws SAXException
	{
		String s = attr.getValue("id");
		// Only null or empty is rejected here; a non-numeric id escapes as NumberFormatException
		// rather than SAXParseException.
		if (s == null || s.length() == 0) {
			throw new SAXParseException("Ticket must have an id", m_locator);
		}
		m_ticket.setTicketID(new TicketID(Long.parseLong(s)));
		
    	s = attr.getValue("state");
		if (s == null || s.length() == 0) {
			throw new SAXParseException("Ticket must have a state", m_locator);
		}
		m_ticket.setTicketState(TicketState.getStateFromCode(s));
		
    	s = attr.getValue("summary");
		// Unlike the other attributes, the summary is trimmed before the length check, so a
		// summary made only of spaces is rejected.
		if (s == null || s.trim().length() == 0) {
			throw new SAXParseException("Ticket must have a summary", m_locator);
		}
		m_ticket.setTicketName(s);
		
		s = attr.getValue("priority");
		// Priority is optional; when it is absent or empty, the Ticket keeps whatever priority it
		// had from construction.
		if (s != null && s.length() != 0) {
			m_ticket.setPriority(Integer.parseInt(s));
		}
	}
	
	public final void start_Assignees(Attributes attr) throws SAXException
	{
	}
	
	public final void start_assignee(Attributes attr) throws SAXException
	{
		String s = attr.getValue("id");
		if (s == null || s.length() == 0) {
			throw new SAXParseException("Assignee must have an id", m_locator);
		}
		m_ticket.setAssigneeID(new UserID(Integer.parseInt(s)));
	}
	
	public final void start_Devices(Attributes attr) throws SAXException
	{
	}
	
	public final void start_device(Attributes attr) throws SAXException
	{
		String s = attr.getValue("id");
		if (s == null || s.length() == 0) {
			throw new SAXParseException("Device must have an id", m_locator);
		}
		m_ticket.setAssetID(new AssetID(Long.parseLong(s)));
	}
	
	public final void start_Vulnerabilities(Attributes attr) throws SAXException
	{
	}
	
	public final void start_vulnerability(Attributes attr) throws SAXException
	{
		String s = attr.getValue("id");
		if (s == null || s.length() == 0) {
			throw new SAXParseException("Vulnerability must have an id", m_locator);
		}
		// Each vulnerability element adds a new entry, so a repeated id is added twice, and only
		// the id is taken; the element text is not used.
		m_ticket.addVulnerability(new IdentifiableVulnerability(new VulnerabilityID(Integer.parseInt(s))));
	}
	
	public final void start_History(Attributes attr) throws SAXException
	{
	}
	
	public final void start_action(Attributes attr) throws SAXException
	{
		// Clearing the comment here means an action with no text ends with a null comment rather
		// than the text of the previous action.
		m_comment = null;
	}
	
    public final void data_action(String data) throws SAXException
	{
    	// The action text is kept until endElement, because the TicketAction is built only once
    	// all of the element has been read.
    	m_comment = data;
	}
	
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException
	{
		if ("action".equals(name)) {
			// finish up the action
			Attributes attr = getParentAttrs();
	    	String s = attr.getValue("userid");
			if (s == null || s.length() == 0) {
				throw new SAXParseException("Ticket action must have a userid", m_locator);
			}
	    	String user = s;
	    	s = attr.getValue("state");
			if (s == null || s.length() == 0) {
				throw new SAXParseException("Ticket action must have a state", m_locator);
			}
	    	String state = s;
	    	s = attr.getValue("date");
			if (s == null || s.length() == 0) {
				throw new SAXParseException("Ticket action must have a date", m_locator);
			}
	    	long date = Long.parseLong(s);
			
			super.endElement(uri, localName, name);

	        // For example, state="X" userid="jo" date="42" with text "fixed" gives an action at
	        // time 42 by jo with comment "fixed" and the state looked up from code X.
	        TicketAction ta = new TicketAction();
			ta.setActionTime(date);
			ta.setComment(m_comment);
			ta.setState(TicketState.getStateFromCode(state));
			ta.setUserLogin(user);
	        m_ticket.addTicketAction(ta);
			m_comment = null;
	           	
		} else {
			super.endElement(uri, localName, name);
		}
	}		

}
