package com.belbeno.nex.nsc.ticket;

import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.vulnerability.IdentifiableVulnerability;
import com.belbeno.nex.nsc.vulnerability.VulnerabilityID;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.nex.system.user.AppUser;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.rowset.SqlRowSet;

/**
 * Reads and writes the remediation tickets of the silo: the tickets, their vulnerabilities, assignees and
 * history.
 */
public class TicketRepository extends DatabaseRepository<TicketRepository>
{
	private static final RowMapper<Ticket> TICKET_MAPPER = (rs, row) -> {
		Ticket ticket = new Ticket();
		ticket.setTicketID(new TicketID(rs.getLong("ticket_id")));
		ticket.setTicketName(rs.getString("ticket_name"));
		ticket.setTicketState(TicketState.getStateFromCode(rs.getString("state")));
		ticket.setPriority(rs.getInt("priority"));
		ticket.setAssetID(new AssetID(rs.getLong("asset_id")));
		ticket.setAssetAddress(rs.getString("asset_address"));
		int assigneeID = rs.getInt("assignee_id");
		ticket.setAssigneeID(rs.wasNull() ? null : new UserID(assigneeID));
		ticket.setAssignee(rs.getString("assignee"));
		ticket.setCreator(rs.getString("creator"));
		Timestamp openDate = rs.getTimestamp("open_date");
		ticket.setOpenDate(openDate == null ? 0 : openDate.getTime());
		return ticket;
	};

	private static final RowMapper<TicketAction> ACTION_MAPPER = (rs, row) -> {
		TicketAction action = new TicketAction();
		action.setState(TicketState.getStateFromCode(rs.getString("state")));
		action.setComment(rs.getString("comment"));
		action.setUserLogin(rs.getString("user_login"));
		action.setActionTime(rs.getTimestamp("action_time").getTime());
		return action;
	};

	@Override
	protected TicketRepository self()
	{
		return this;
	}

	/**
	 * @return The ID of the new ticket.
	 */
	public TicketID newTicket(AssetID assetID, String ticketName, int priority)
	{
		return m_queryExecutor.insert(getSQL("q_insertTicket"),
				Parameters.params().set("assetID", assetID).set("ticketName", ticketName).set("priority", priority),
				(rs, row) -> new TicketID(rs.getLong("ticket_id")));
	}

	/**
	 * Creates the row that sums the ticket up for listings.
	 */
	public void createTicketSynopsis(TicketID ticketID)
	{
		m_queryExecutor.update(getSQL("q_insertTicketSynopsis"), Parameters.params().set("ticketID", ticketID));
	}

	/**
	 * @return Whether the assignee was stored.
	 */
	public boolean createTicketAssignee(TicketID ticketID, UserID assigneeID)
	{
		return m_queryExecutor.update(getSQL("q_insertTicketAssignee"), Parameters.params().set("ticketID", ticketID).set("userID", assigneeID)) > 0;
	}

	/**
	 * @return Whether the ticket had an assignee to replace.
	 */
	public boolean updateTicketAssignee(TicketID ticketID, UserID assigneeID)
	{
		return m_queryExecutor.update(getSQL("q_updateTicketAssignee"), Parameters.params().set("ticketID", ticketID).set("userID", assigneeID)) > 0;
	}

	/**
	 * @param key The key of the vulnerability's finding on the asset, or {@code null} for all of them.
	 */
	public void createTicketItem(TicketID ticketID, VulnerabilityID vulnerabilityID, String key)
	{
		m_queryExecutor.update(getSQL("q_insertTicketItem"),
				Parameters.params().set("ticketID", ticketID).set("vulnID", vulnerabilityID).set("key", key));
	}

	/**
	 * Adds an entry to the ticket's history.
	 */
	public void createTicketState(TicketID ticketID, TicketState state, String comment, String userLogin, Timestamp actionTime)
	{
		m_queryExecutor.update(getSQL("q_insertTicketState"), Parameters.params().set("ticketID", ticketID).set("state", state.getCode())
				.set("comment", comment).set("userLogin", userLogin).set("actionTime", actionTime));
	}

	public void updateTicketStateSynopsis(TicketID ticketID, TicketState state, Timestamp actionTime)
	{
		m_queryExecutor.update(getSQL("q_updateTicketStateSynopsis"),
				Parameters.params().set("ticketID", ticketID).set("state", state.getCode()).set("actionTime", actionTime));
	}

	public void renameTicket(TicketID ticketID, String ticketName)
	{
		m_queryExecutor.update(getSQL("q_renameTicket"), Parameters.params().set("ticketID", ticketID).set("ticketName", ticketName));
	}

	public void updateTicketPriority(TicketID ticketID, int priority)
	{
		m_queryExecutor.update(getSQL("q_updateTicketPriority"), Parameters.params().set("ticketID", ticketID).set("priority", priority));
	}

	/**
	 * @param vulnerabilityIDs The IDs of the vulnerabilities to take off the ticket.
	 */
	public void removeItemsFromTicket(TicketID ticketID, List<?> vulnerabilityIDs)
	{
		m_queryExecutor.update(getSQL("q_deleteTicketItems"),
				Parameters.params().set("ticketID", ticketID).setCollection("vulnIDs", vulnerabilityIDs));
	}

	/**
	 * @return Whether the ticket was removed.
	 */
	public boolean removeTicket(TicketID ticketID)
	{
		return m_queryExecutor.update(getSQL("q_deleteTicket"), Parameters.params().set("ticketID", ticketID)) > 0;
	}

	/**
	 * Removes the tickets assigned to the user.
	 */
	public void removeTickets(UserID userID)
	{
		m_queryExecutor.update(getSQL("q_deleteTicketsOfAssignee"), Parameters.params().set("userID", userID));
	}

	/**
	 * Assigns the tickets of one user to another.
	 */
	public void reassignTickets(UserID fromUserID, UserID toUserID)
	{
		m_queryExecutor.update(getSQL("q_reassignTickets"), Parameters.params().set("fromUserID", fromUserID).set("toUserID", toUserID));
	}

	/**
	 * @return The number of tickets assigned to the user.
	 */
	public int getTicketCount(UserID userID)
	{
		Integer count = m_queryExecutor.getInteger(getSQL("q_countTicketsOfAssignee"), Parameters.params().set("userID", userID));
		return count == null ? 0 : count;
	}

	/**
	 * @return The name of the ticket, or {@code null}.
	 */
	public String getTicketName(TicketID ticketID)
	{
		return m_queryExecutor.getString(getSQL("q_getTicketName"), Parameters.params().set("ticketID", ticketID));
	}

	/**
	 * @return The users assigned to the tickets of the asset.
	 */
	public List<AppUser> getTicketsAssignees(AssetID assetID)
	{
		return m_queryExecutor.query(getSQL("q_getTicketAssigneesOfAsset"), Parameters.params().set("assetID", assetID), (rs, row) -> {
			AppUser user = new AppUser();
			user.setID(new UserID(rs.getInt("user_id")));
			user.setLoginName(rs.getString("login_name"));
			user.setFullName(rs.getString("full_name"));
			user.setEmail(rs.getString("email"));
			return user;
		});
	}

	public List<Ticket> getTicketForAssignee(UserID userID)
	{
		return m_queryExecutor.query(getSQL("q_getTicketsOfAssignee"), Parameters.params().set("userID", userID), TICKET_MAPPER);
	}

	public List<Ticket> getTicketSummaries()
	{
		return m_queryExecutor.query(getSQL("q_getTicketSummaries"), Parameters.noParams(), TICKET_MAPPER);
	}

	public List<Ticket> getTickets()
	{
		return m_queryExecutor.query(getSQL("q_getTickets"), Parameters.noParams(), TICKET_MAPPER);
	}

	public List<Ticket> getTickets(TicketState state)
	{
		return m_queryExecutor.query(getSQL("q_getTicketsInState"), Parameters.params().set("state", state.getCode()), TICKET_MAPPER);
	}

	public List<TicketAction> getTicketActions(TicketID ticketID)
	{
		return m_queryExecutor.query(getSQL("q_getTicketActions"), Parameters.params().set("ticketID", ticketID), ACTION_MAPPER);
	}

	/**
	 * @return The ticket with its vulnerabilities, or {@code null}.
	 */
	public Ticket getTicketWithDetails(TicketID ticketID)
	{
		List<Ticket> tickets = getTicketsVunerabilities(Collections.singletonList(ticketID));
		return tickets.isEmpty() ? null : tickets.get(0);
	}

	/**
	 * @return The tickets with their vulnerabilities and history.
	 */
	public List<Ticket> getTicketsWithDetailsAndHistory(List<TicketID> ticketIDs)
	{
		List<Ticket> tickets = getTicketsVunerabilities(ticketIDs);
		for (Ticket ticket : tickets)
			ticket.setTicketActions(getTicketActions(ticket.getTicketID()));
		return tickets;
	}

	/**
	 * @return The tickets with their vulnerabilities.
	 */
	public List<Ticket> getTicketsVunerabilities(List<TicketID> ticketIDs)
	{
		if (ticketIDs.isEmpty())
			return new ArrayList<>();
		Map<TicketID, Ticket> tickets = new LinkedHashMap<>();
		for (Ticket ticket : m_queryExecutor.query(getSQL("q_getTicketsByID"), Parameters.params().setCollection("ticketIDs", ticketIDs), TICKET_MAPPER))
			tickets.put(ticket.getTicketID(), ticket);
		SqlRowSet items = m_queryExecutor.queryForRowSet(getSQL("q_getTicketItems"), Parameters.params().setCollection("ticketIDs", ticketIDs));
		while (items.next())
		{
			Ticket ticket = tickets.get(new TicketID(items.getLong("ticket_id")));
			if (ticket != null)
				ticket.addVulnerability(new IdentifiableVulnerability(new VulnerabilityID(items.getInt("vuln_id")), items.getString("vuln_nexid")));
		}
		return new ArrayList<>(tickets.values());
	}
}
