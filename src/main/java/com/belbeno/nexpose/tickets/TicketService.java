/*
 * Creates, updates, reads and removes remediation tickets on top of the ticket repository, gated
 * by the silo's edition feature set and by the caller's global and asset privileges. Every state
 * change goes through newTicketState, which writes a timestamped history row and, except for
 * OPENED, refreshes the ticket's state synopsis. Create and update both check each ticket
 * vulnerability against the asset's current vulnerability results: create rejects one that is
 * missing, while update only logs it. The acting user comes from the user ID provider, and its
 * login name is recorded as the author of every history entry. All collaborators are injected
 * through setters and must be set before any public method runs.
 */
package com.belbeno.nexpose.tickets;

import com.belbeno.log.LoggerConstants;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.user.IUserIDProvider;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.privilege.UserPrivilegeRepository;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.ticket.Ticket;
import com.belbeno.nex.nsc.ticket.TicketAction;
import com.belbeno.nex.nsc.ticket.TicketID;
import com.belbeno.nex.nsc.ticket.TicketRepository;
import com.belbeno.nex.nsc.ticket.TicketState;
import com.belbeno.nex.nsc.user.UserRepository;
import com.belbeno.nex.nsc.vulnerability.IdentifiableVulnerability;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.PrivilegeException;
import com.belbeno.nex.system.rbac.privilege.aop.RequiresPrivilege;
import com.belbeno.nex.system.user.AppUser;
import com.belbeno.nexpose.editions.SiloFeatureSet;
import com.belbeno.nexpose.vuln.VulnerabilityService;
import com.belbeno.nexpose.vuln.VulnerabilityServiceException;
import com.belbeno.nexpose.vuln.VulnerabilitySynopsis;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TicketService {

    private TicketRepository m_ticketRepository;
    /**
     * Used only to look up the edition feature set in checkTicketingSupport.
     */
    private ISiloIDProvider m_siloIDProvider;
    private UserPrivilegeRepository m_userPrivilegeRepository;
    private IUserIDProvider m_userIDProvider;
    private VulnerabilityService m_vulnerabilityService;
    private UserRepository m_userRepository;
    
    /**
     * Spring rolls back on unchecked exceptions by default, and rollbackFor adds the checked
     * VulnerabilityServiceException, so every failure below undoes the partly created ticket, its
     * items and its history.
     */
    @Transactional(rollbackFor = VulnerabilityServiceException.class)
    public TicketID createTicket(Ticket ticket) throws VulnerabilityServiceException {
        checkTicketingSupport();
        checkTicketValidity(ticket);
        // A ticket that already has an ID must go through updateTicket instead.
        if(!ticket.isNew()) {
            throw new IllegalArgumentException("Cannot create an existing ticket of id " + ticket.getTicketID());
        }
        // This privilege check runs after checkTicketValidity, which has already required asset
        // access for both the caller and any assignee.
        if(!canCreateTickets()){
            throw new PrivilegeException("Insufficient privileges to create tickets");
        }
        
        UserID userID = m_userIDProvider.getID();
        AppUser user = m_userRepository.getSiloUser(userID);
        // A null ID from the repository is treated as a failed insert.
        TicketID ticketID = m_ticketRepository.newTicket(ticket.getAssetID(), ticket.getTicketName(), ticket.getPriority());

        if (ticketID == null) {
            throw new RuntimeException("Failed to create the ticket " + ticket.getTicketName());
        }
        
        // The OPENED row is written before createTicketSynopsis because newTicketState
        // deliberately skips the synopsis update for OPENED.
        newTicketState(ticketID, TicketState.OPENED, null, user.getLoginName());
        m_ticketRepository.createTicketSynopsis(ticketID);
        // The caller's ticket is updated in place; newTicketAssignee below reads
        // ticket.getTicketID(), so the ID must be set before that call.
        ticket.setTicketState(TicketState.OPENED);
        ticket.setTicketID(ticketID);
        
        // Maps each vulnerability ID reported for the asset to its natural ID, and a non-null
        // value is what counts as discovered. For example, if the asset reports only A and the
        // ticket lists A and B, the item for A is created, then B throws and the whole creation is
        // rolled back.
        Map<Object, VulnerabilityNaturalID> deviceVulnMap = new HashMap<>();
        for(VulnerabilitySynopsis vs: m_vulnerabilityService.getVulnerabilityResults(ticket.getAssetID(), true)) {
            deviceVulnMap.put(vs.getVulnID(), vs.getNexVulnID());
        }
        
        for(IdentifiableVulnerability vuln: ticket.getVulnerabilities()) {
            if(deviceVulnMap.get(vuln.getVulnerabilityID()) == null) {
                VulnerabilityNaturalID naturalID = m_vulnerabilityService.getVulnNexID(vuln.getVulnerabilityID());
                throw new RuntimeException("Vulnerability " + naturalID + " was not discovered for device ID " + ticket.getAssetID());
            }
            m_ticketRepository.createTicketItem(ticketID, vuln.getVulnerabilityID(), null);
        }
        
        // Incoming history may contain only comments, and each one is re-recorded under the
        // current user's login with a fresh timestamp.
        for(TicketAction action : ticket.getTicketActions()) {
            if(TicketState.COMMENTED == action.getState()) {
                newTicketState(ticketID, TicketState.COMMENTED, action.getComment(), user.getLoginName());
            }
            else {
                throw new IllegalArgumentException("Only comments can be added to the history.");
            }
        }
        
        // The assignee ID may have been filled in from a login name by checkTicketValidity.
        if(ticket.getAssigneeID() != null) {
            AppUser assignee = m_userRepository.getSiloUser(ticket.getAssigneeID());
            if(assignee == null) {
                throw new IllegalArgumentException("You cannot assign the ticket to the user. This user does not exist.");
            }
            // newTicketAssignee repeats the assignee's asset-access check, and its boolean result
            // is not used here.
            newTicketAssignee(ticket);
            newTicketState(ticketID, TicketState.ASSIGNED, "Assigned to " + assignee.getLoginName(), user.getLoginName());
        }
        
        return ticketID;
    }
    
    @Transactional(rollbackFor = VulnerabilityServiceException.class)
    public TicketID updateTicket(Ticket ticket) throws VulnerabilityServiceException {
        checkTicketingSupport();
        checkTicketValidity(ticket);
        if(ticket.isNew()) {
            throw new IllegalArgumentException("Cannot update a new ticket");
        }
        
        TicketID ticketID = ticket.getTicketID();
        TicketState newState = ticket.getTicketState();
        // Serves as the baseline for every diff below; getTicketWithDetails itself throws
        // PrivilegeException when the repository returns no ticket.
        Ticket oldTicket = getTicketWithDetails(ticketID);
        if (oldTicket == null) {
            throw new IllegalArgumentException("The ticket cannot be found for update " + ticketID);
        }
        
        UserID userID = m_userIDProvider.getID();
        AppUser user = m_userRepository.getSiloUser(userID);
        
        if(!oldTicket.getTicketName().equals(ticket.getTicketName())) {
            m_ticketRepository.renameTicket(ticketID, ticket.getTicketName());
        }
        
        // Raw lists of vulnerability IDs: commonID holds those kept from the stored ticket and
        // decides later which incoming vulnerabilities are additions.
        List removedID = new ArrayList<>();
        List commonID = new ArrayList<>();
        
        if(oldTicket != null) {
            for(IdentifiableVulnerability vuln: oldTicket.getVulnerabilities()) {
                // Membership relies on IdentifiableVulnerability equality, not just on the ID. For
                // example, stored {A,B} and incoming {B,C} give removedID [A] and commonID [B],
                // and C is added further down.
                if(ticket.getVulnerabilities().contains(vuln)) {
                    commonID.add(vuln.getVulnerabilityID());
                }
                else {
                    removedID.add(vuln.getVulnerabilityID());
                }
            }
            
            if(removedID.size() > 0) {
                // Checked against the requested new state, so an update that both closes the
                // ticket and drops items is rejected as a whole.
                if(isTicketClosed(newState)) {
                    throw new RuntimeException("Cannot delete vulnerabilities from a closed ticket");
                }
                if(!canCreateTickets()) {
                    throw new PrivilegeException("Insufficient privilege to remove the ticket vulnerabilities");
                }            
                m_ticketRepository.removeItemsFromTicket(ticketID, removedID);
            }
        }
        
        Map<Object, VulnerabilityNaturalID> deviceVulnMap = new HashMap<>();
        for(VulnerabilitySynopsis vs: m_vulnerabilityService.getVulnerabilityResults(ticket.getAssetID(), true)) {
            deviceVulnMap.put(vs.getVulnID(), vs.getNexVulnID());
        }
        
        for(IdentifiableVulnerability vuln: ticket.getVulnerabilities()) {
            // A missing vulnerability does not stop the loop: a new, undiscovered one still
            // reaches the add branch below.
            if(deviceVulnMap.get(vuln.getVulnerabilityID()) == null) {
                VulnerabilityNaturalID naturalID = m_vulnerabilityService.getVulnNexID(vuln.getVulnerabilityID());
                //The vulnerability is no longer discovered on the device; only log it
                LoggerConstants.DEFAULT_LOGGER.debug("Vulnerability {} was not discovered for device ID {} while saving ticket {}", naturalID, ticket.getAssetID(), ticket.getTicketID());
            }
            // Items are added only for IDs not kept from the stored ticket, and adding needs the
            // same closed-state and create-privilege checks as removing.
            if(!commonID.contains(vuln.getVulnerabilityID())) {
                //Vulnerabilities cannot be added to a closed ticket
                if(isTicketClosed(newState)) {
                    throw new RuntimeException("Cannot add vulnerabilities to a closed ticket");
                }
                if(!canCreateTickets()) {
                    throw new PrivilegeException("Insufficient privileges to add ticket items.");
                }
                m_ticketRepository.createTicketItem(ticketID, vuln.getVulnerabilityID(), null);
            }
        }
        
        // Only actions missing from the stored history are appended, compared with TicketAction
        // equality; a stored action left out of the incoming list is not deleted.
        List<TicketAction> oldActions = new ArrayList<>();
        if(oldTicket != null) {
            oldActions.addAll(oldTicket.getTicketActions());
        }
        for(TicketAction action : ticket.getTicketActions()) {
            if(!oldActions.contains(action)) {
                if(TicketState.COMMENTED == action.getState()) {
                    newTicketState(ticketID, TicketState.COMMENTED, action.getComment(), user.getLoginName());
                }
                else {
                    throw new IllegalArgumentException("Only comments can be added to the history.");
                }
            } 
        }
        
        // A priority change writes the new value and then a PRIORITIZED history entry with no
        // comment.
        if(oldTicket.getPriority() != ticket.getPriority()) {
            m_ticketRepository.updateTicketPriority(ticketID, ticket.getPriority());
            newTicketState(ticketID, TicketState.PRIORITIZED, null, user.getLoginName());
           
        }
        
        // Objects.equals treats two null assignees as equal, so nothing is written when neither
        // the stored nor the incoming ticket has one.
        if(!Objects.equals(oldTicket.getAssigneeID(), ticket.getAssigneeID())) {
            AppUser assignee = m_userRepository.getSiloUser(ticket.getAssigneeID());
            if(assignee == null) {
                throw new IllegalArgumentException("You cannot assign the ticket to the user. This user does not exist.");
            }
            // A false result is taken to mean no assignee row exists yet, so a row is created and
            // the entry reads "Assigned" rather than "Reassigned".
            if(m_ticketRepository.updateTicketAssignee(ticketID, assignee.getID())) {
                //Assignee change
                newTicketState(ticketID, TicketState.ASSIGNED, "Reassigned to " + assignee.getLoginName(), user.getLoginName());
            }
            else {
                m_ticketRepository.createTicketAssignee(ticketID, assignee.getID());
                newTicketState(ticketID, TicketState.ASSIGNED, "Assigned to " + assignee.getLoginName(), user.getLoginName());
            }
        }
        
        // The state is compared with the stored ticket; closing into CLOSED, FIXED, IGNORE_POLICY
        // or FALSE_POSITIVE also needs the close-tickets privilege.
        if(oldTicket.getTicketState() != ticket.getTicketState()) {
            if(isTicketClosed(newState) && !canCloseTickets()) {
                throw new PrivilegeException("Insufficient privileges to close tickets");
            }
            // Reopening is recorded as ASSIGNED rather than OPENED, and the caller's ticket is
            // changed to match, so the synopsis is refreshed as well.
            if(newState == TicketState.OPENED) {
                ticket.setTicketState(TicketState.ASSIGNED);
            }
            newTicketState(ticketID, ticket.getTicketState(), null, user.getLoginName());
        }
        
        return ticketID;
    }
    
    /**
     * create a new assignee for the ticket with ticketID
     * 
     * @param ticket
     * @return  - true if created successfully
     */
    @Transactional
    public boolean newTicketAssignee(Ticket ticket) {
        Objects.requireNonNull(ticket, "The ticket cannot be null");
        
        // Requires a non-null assignee ID whose underlying value is an Integer, or the cast fails.
        boolean hasAccess = m_userPrivilegeRepository.hasAssetAccess((Integer)ticket.getAssigneeID().getID(), Arrays.asList(ticket.getAssetID()));
        if(!hasAccess) {
            throw new PrivilegeException("The ticket assignee " + ticket.getAssigneeID() + " doesn't have permission to asset " + ticket.getAssetID());
        }
        return m_ticketRepository.createTicketAssignee(ticket.getTicketID(), ticket.getAssigneeID());
    }
    
    /**
     * Validates the ticket and may change it: when only an assignee login is given, the login is
     * resolved and stored as the assignee ID. Both the caller and the resulting assignee must have
     * access to the ticket's asset.
     */
    private void checkTicketValidity(Ticket ticket) {
        if(ticket == null) {
            throw new IllegalArgumentException("The ticket config cannot be null");
        }
        if(CollectionUtils.isEmpty(ticket.getVulnerabilities())) {
            throw new IllegalArgumentException("A ticket must have at least one vulnerability assigned");
        }
        if(ticket.getAssetID()== null) {
            throw new RuntimeException("A device must be specified with the ticket.");
        }
        
        // An assignee ID that is already set wins, and the login is then ignored.
        if(ticket.getAssigneeID() == null && ticket.getAssignee() != null) {
            AppUser assignee = m_userRepository.getSiloUser(ticket.getAssignee());
            if(assignee == null) {
                throw new RuntimeException("Assignee with login " + ticket.getAssignee() + " doesn't exist");
            }
            ticket.setAssigneeID(assignee.getID());
        }
        
        //User must have asset access to modify the ticket
        if(!m_userPrivilegeRepository.hasAssetAccess((Integer)m_userIDProvider.getID().getID(), Arrays.asList(ticket.getAssetID()))) {
            throw new PrivilegeException("Insufficient asset privilege to create/modify ticket");
        }
        //Assignee must have asset access as well
        if(ticket.getAssigneeID() != null && !m_userPrivilegeRepository.hasAssetAccess((Integer)ticket.getAssigneeID().getID(), Arrays.asList(ticket.getAssetID()))) {
            throw new PrivilegeException("Assignee has insufficient asset privilege");
        }
    }
    
    public String getTicketName(TicketID ticketID) {
        return m_ticketRepository.getTicketName(ticketID);
    }
    
    public List<AppUser> getTicketsAssignees(@RequiresPrivilege(Privilege.ASSET_VIEW) AssetID assetID) {
        return m_ticketRepository.getTicketsAssignees(assetID);
    }
    
    public List<Ticket> getTicketsForAssignee(UserID userID) {
        // Listing another user's tickets needs admin rights as defined by isAdminUser.
        if(!isAdminUser()) {
            throw new PrivilegeException("Insufficient privilege to get ticket for assignee " + userID);
        }
        return m_ticketRepository.getTicketForAssignee(userID);
    }
    
    public List<Ticket> getTicketSummaries() {
        // No privilege check is done here, so any filtering is left to the repository.
        return m_ticketRepository.getTicketSummaries();
    }
    @Transactional
    public boolean removeTicket(TicketID ticketID) {
        // Only admins may delete tickets; the repository's boolean result is passed through
        // unchanged.
        if(!isAdminUser()) {
            throw new PrivilegeException("Insufficient privilege to remove the ticket: " + ticketID);
        }
        return m_ticketRepository.removeTicket(ticketID);
    }
    
    /**
     * Builds a full ticket from three repository reads: the base ticket, its history and its
     * vulnerabilities. A missing ticket is reported as a privilege failure, and the vulnerability
     * read must return exactly one ticket.
     */
    public Ticket getTicketWithDetails(TicketID ticketID) {
        //Load the ticket with the ticket ID
        Ticket ticket = m_ticketRepository.getTicketWithDetails(ticketID);
        
         if(ticket == null) {
            throw new PrivilegeException("You don't have privilege to access the ticket");
        }
        //Get ticket history
        List<TicketAction> actions = m_ticketRepository.getTicketActions(ticketID);
        ticket.setTicketActions(actions);
        //Get ticket items
        List<Ticket> tickets = m_ticketRepository.getTicketsVunerabilities(Arrays.asList(ticketID));
        if(tickets.size() != 1) {
            throw new IllegalStateException("Cannot load the ticket vulnerabilities");
        }
        ticket.setVulnerabilities(tickets.get(0).getVulnerabilities());
        return ticket;
    }
    
    public List<Ticket> getTicketsWithDetails(List<TicketID> ticketIDs) {
        List<Ticket> tickets = m_ticketRepository.getTicketsWithDetailsAndHistory(ticketIDs);
        // A count mismatch, for example two tickets returned for three IDs, is reported as missing
        // privilege rather than as missing data.
        if(tickets.size() != ticketIDs.size()) {
            throw new PrivilegeException("Insufficient privilege to load the tickets");
        }
        List<Ticket> ticketItems = m_ticketRepository.getTicketsVunerabilities(ticketIDs);
        // Indexes the vulnerability-only results by ticket ID, so each detailed ticket can take
        // its vulnerability list whatever order the two reads return.
        Map<TicketID, Ticket> ticketsMap = new HashMap<>();
        for(Ticket tkt: ticketItems) {
            ticketsMap.put(tkt.getTicketID(), tkt);
        }
        for(Ticket tkt: tickets) {
            Ticket ticketVulnerabilities = ticketsMap.get(tkt.getTicketID());
            if(ticketVulnerabilities == null || ticketVulnerabilities.getVulnerabilities() == null) {
                throw new IllegalStateException("Cannot load the ticket vulnerability for ticket " + tkt.getTicketName());
            }
            tkt.setVulnerabilities(ticketVulnerabilities.getVulnerabilities());
        }
        return tickets;
    }
    
    private boolean isAdminUser() {
        // Admin means holding the global all-privilege or being a super user; either one is
        // enough.
        return m_userPrivilegeRepository.hasGlobalPrivilege((Integer)m_userIDProvider.getID().getID(), Privilege.GLOBAL_ALL_PRIVILEGE) || m_userPrivilegeRepository.isSuperUser((Integer)m_userIDProvider.getID().getID());
    }
    
    /**
     * One timestamp is shared by the history row and the synopsis so that they agree. OPENED skips
     * the synopsis because createTicket creates the synopsis right after writing that row.
     */
    private void newTicketState(TicketID ticketID, TicketState ticketState, String comment, String user) {
        Timestamp createdTime = new Timestamp(System.currentTimeMillis());
        m_ticketRepository.createTicketState(ticketID, ticketState, comment, user, createdTime);
        if(ticketState != TicketState.OPENED) {
            m_ticketRepository.updateTicketStateSynopsis(ticketID, ticketState, createdTime);
        }
    }
    
    public void setTicketRepository(TicketRepository m_ticketRepository) {
        // Like the setters below, this rejects null at wiring time, so the failure shows up at
        // startup instead of on the first ticket call.
        this.m_ticketRepository = Objects.requireNonNull(m_ticketRepository, "The ticketRepository cannot be null");
    }
    
    public void setSiloIDProvider(ISiloIDProvider m_siloIDProvider) {
        this.m_siloIDProvider = Objects.requireNonNull(m_siloIDProvider, "The siloIDProvider cannot be null");
    }
    
    public void setUserPrivilegeRepository(UserPrivilegeRepository m_userPrivilegeRepository) {
        this.m_userPrivilegeRepository = Objects.requireNonNull(m_userPrivilegeRepository, "The userPrivilegeRepository cannot be null");
    }
    
    public void setUserIDProvider(IUserIDProvider m_userIDProvider) {
        this.m_userIDProvider = Objects.requireNonNull(m_userIDProvider, "The userIDProvider cannot be null ");
    }
    
    public void setVulnerabilityService(VulnerabilityService m_vulnerabilityService) {
        this.m_vulnerabilityService = Objects.requireNonNull(m_vulnerabilityService, "The vulnerabilityService cannot be null");
    }
    
    private void checkTicketingSupport() {
        // Ticketing support is decided per silo from its edition feature set.
        if(!SiloFeatureSet.getSiloFeatureSet(m_siloIDProvider.getID()).isTicketingSupported()) {
            throw new UnsupportedOperationException("Ticketing is not supported by this product edition.");
        }
    }
    
    private boolean isTicketClosed(TicketState ticketState) {
        // Four states count as closed; any other state, including PARTIAL_FIX-style or
        // REJECTED-style states, counts as open.
        return ticketState == TicketState.CLOSED || ticketState == TicketState.FIXED || ticketState == TicketState.IGNORE_POLICY || ticketState == TicketState.FALSE_POSITIVE;
    }
    
    private boolean canCreateTickets() {
        return m_userPrivilegeRepository.hasGlobalPrivilege((Integer)m_userIDProvider.getID().getID(), Privilege.GLOBAL_CREATE_TICKETS);
    }
    
    /**
     * Public so that callers can check for the close privilege before attempting a closing update.
     */
    public boolean canCloseTickets() {
        return m_userPrivilegeRepository.hasGlobalPrivilege((Integer)m_userIDProvider.getID().getID(), Privilege.GLOBAL_CLOSE_TICKETS);
    }
    
    /**
     * Set the UserRepository
     * 
     * @param userRepository - nexpose users
     */
    public void setUserRepository(UserRepository userRepository) {
        this.m_userRepository = userRepository;
    }
}
