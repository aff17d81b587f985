/*
 * Converts between the XML API ticket types and the core Ticket model. getTicketConfig turns
 * incoming create data into a Ticket, resolving vulnerability IDs through the vulnerability
 * service and stamping comments with the requesting user. The getTicketInfo methods go the other
 * way, building TicketInfo objects with their vulnerabilities and action history for responses.
 * Only getTicketConfig reads the two injected services, so an instance made with the no-arg
 * constructor can still do the Ticket-to-TicketInfo conversions.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.ticket;

import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.ticket.Ticket;
import com.belbeno.nex.nsc.ticket.TicketAction;
import com.belbeno.nex.nsc.vulnerability.IdentifiableVulnerability;
import com.belbeno.nex.nsc.vulnerability.VulnerabilityID;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nexpose.tickets.TicketStateType;
import com.belbeno.nexpose.vuln.VulnerabilityService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

public class TicketAssembler
{
	private VulnerabilityService m_vulnerabilityService;

	private IRequestUserProvider m_requestUserProvider;

	public TicketAssembler()
	{
	}

	public TicketAssembler(VulnerabilityService vulnerabilityService, IRequestUserProvider requestUserProvider)
	{
		m_vulnerabilityService = vulnerabilityService;
		m_requestUserProvider = requestUserProvider;
	}

	public Ticket getTicketConfig(TicketCreateData ticketCreateData) throws IOException
	{
		Ticket ticketConfig = new Ticket();
		ticketConfig.setTicketName(ticketCreateData.getTicketName());
		ticketConfig.setAssignee(ticketCreateData.getAssignedTo());

		// Collects the string IDs from the request so they can all be resolved in one service
		// call.
		List<String> nexVulnIDList = new ArrayList<String>();
		List<TicketVulnerability> ticketVulnerabilities = ticketCreateData.getVulnerabilities();
		for(TicketVulnerability ticketVulnerability : ticketVulnerabilities) {
			nexVulnIDList.add(ticketVulnerability.getVulnNexID());
		}

		// Views the service result through a raw Collection as VulnerabilityIDs; the cast is
		// unchecked, so an element of another type fails only in the loop below.
		Collection<VulnerabilityID> vulnIDList = (Collection<VulnerabilityID>) (Collection) m_vulnerabilityService.getVulnIDsForNexIDs(nexVulnIDList);

		for(VulnerabilityID vulnID : vulnIDList) {
			ticketConfig.addVulnerability(new IdentifiableVulnerability(vulnID));
		}

		// Copies the priority only when one is present; otherwise the Ticket keeps whatever
		// priority it already has.
		if(ticketCreateData.getPriority() != null) {
			ticketConfig.setPriority(ticketCreateData.getPriority().getPriority());
		}
		// Boxes the primitive device ID for AssetID; it is 0 if it was never set.
		ticketConfig.setAssetID(new AssetID(Long.valueOf(ticketCreateData.getDeviceID())));

		// Computed once, so every comment gets the same timestamp, the same user login and the
		// commented state.
		long now = System.currentTimeMillis();
		String ticketStateType = TicketStateType.TICKET_COMMENTED.getState();
		String userLogin = m_requestUserProvider.getUser().getUserName();
		for(String comment : ticketCreateData.getComments()) {
			TicketAction ticketAction = new TicketAction();
			ticketAction.setActionTime(now);
			ticketAction.setComment(comment);
			ticketAction.setState(com.belbeno.nex.nsc.ticket.TicketState.getStateFromCode(ticketStateType));
			ticketAction.setUserLogin(userLogin);
			ticketConfig.addTicketAction(ticketAction);
		}

		return ticketConfig;
	}

	/**
	 * A null list throws and an empty one gives an empty result. One DatatypeFactory is created
	 * per call and reused for every ticket; creating it is what can throw
	 * DatatypeConfigurationException.
	 */
	public List<TicketInfo> getTicketInfoList(List<Ticket> ticketConfigs) throws DatatypeConfigurationException
	{
		if(ticketConfigs == null) {
			throw new IllegalArgumentException("The TicketConfigs can not be null");
		}

		List<TicketInfo> ticketInfoList = new ArrayList<TicketInfo>();
		DatatypeFactory dataTypeFactory = DatatypeFactory.newInstance();
		for(Ticket ticket : ticketConfigs) {
			TicketInfo ticketInfo = getTicketInfo(ticket, dataTypeFactory);
			ticketInfoList.add(ticketInfo);
		}
		return ticketInfoList;
	}

	public TicketInfo getTicketInfo(Ticket ticket, DatatypeFactory dataTypeFactory)
	{
		if(ticket == null) {
			throw new IllegalArgumentException("The ticket configuration can not be null");
		}

		TicketInfo ticketInfo = new TicketInfo();
		// The calendar uses the default time zone, with its instant taken from the ticket's open
		// date in milliseconds.
		GregorianCalendar ticketCreationDate = new GregorianCalendar();
		ticketCreationDate.setTimeInMillis(ticket.getOpenDate());

		ticketInfo.setTicketName(ticket.getTicketName());
		ticketInfo.setPriority(TicketPriority.getTicketPriority(ticket.getPriority()));
		// The core IDs are read as objects and cast to Long, so both the ticket ID and the asset
		// ID must hold Long values.
		ticketInfo.setTicketID((Long) ticket.getTicketID().getID());
		ticketInfo.setState(TicketState.getTicketState(ticket.getTicketState().getCode()));
		ticketInfo.setAuthor(ticket.getCreator());
		ticketInfo.setCreatedOn(dataTypeFactory.newXMLGregorianCalendar(ticketCreationDate));
		ticketInfo.setDeviceID((Long) ticket.getAssetID().getID());
		ticketInfo.setAssignedTo(ticket.getAssignee());

		ticketInfo.setVulnerabilities(getTicketVulnerabilities(ticket));
		ticketInfo.setTicketHistory(getTicketHistory(ticket));

		return ticketInfo;
	}

	public List<TicketVulnerability> getTicketVulnerabilities(Ticket ticket)
	{
		if(ticket == null) {
			throw new IllegalArgumentException("The ticket configuration can not be null");
		}
		List<TicketVulnerability> ticketVulnerabilityList = new ArrayList<TicketVulnerability>();
		// Reports each vulnerability back by the string ID from getNexVulnerabilityID, the reverse
		// of the lookup in getTicketConfig.
		for(IdentifiableVulnerability identifiableVulnerability : (List<IdentifiableVulnerability>) (List) ticket.getVulnerabilities()) {
			TicketVulnerability ticketVulnerability = new TicketVulnerability();
			ticketVulnerability.setVulnNexID((String) identifiableVulnerability.getNexVulnerabilityID().getID());
			ticketVulnerabilityList.add(ticketVulnerability);
		}
		return ticketVulnerabilityList;
	}

	public TicketHistory getTicketHistory(Ticket ticket)
	{
		if(ticket == null) {
			throw new IllegalArgumentException("The ticket configuration can not be null");
		}
		TicketHistory ticketHistory = new TicketHistory();
		// Each action becomes one entry, in the ticket's own order, carrying the author, time and
		// comment, plus an event whose description is looked up from the state code.
		for(TicketAction ticketAction : (List<TicketAction>) (List) ticket.getTicketActions()) {
			TicketEntry ticketEntry = new TicketEntry();
			ticketEntry.setAuthor(ticketAction.getUserLogin());
			ticketEntry.setCreatedOn(new Date(ticketAction.getActionTime()));
			ticketEntry.setComment(ticketAction.getComment());

			TicketEvent ticketEvent = new TicketEvent();
			String state = ticketAction.getState().getCode();
			ticketEvent.setState(state);
			ticketEvent.setEventDesc(TicketStateType.getStateDescription(state));
			ticketEntry.setEvent(ticketEvent);
			ticketHistory.addEntry(ticketEntry);
		}
		return ticketHistory;
	}
}
