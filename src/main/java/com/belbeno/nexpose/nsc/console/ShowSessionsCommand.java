/*
 * Reports web sessions from a Tomcat session registry. Authenticated sessions are grouped under
 * their principal and sorted, then every HTTP session whose ID was not listed is shown as
 * anonymous. The set of session IDs recorded in the first pass is what separates the two passes.
 * The output starts with summary counts, followed by the table.
 */
package com.belbeno.nexpose.nsc.console;

import com.google.common.collect.Multimap;
import com.belbeno.contracts.Contracts;
import com.belbeno.nex.cmd.CommandExecutionException;
import com.belbeno.nex.cmd.ConsoleCommand;
import com.belbeno.nex.container.tomcat.session.TomcatSessionRegistry;
import com.belbeno.spring.security.session.AuthenticatedSessionInfo;
import com.belbeno.usermanage.IPrincipal;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpSession;

/**
 * Show the currently active principals and their sessions.
 */
public class ShowSessionsCommand extends ConsoleCommand {

    /** Format to display session information. */
    private static final String LINE_FORMAT = "| %-20s | %-40s | %-24s | %-30s | %-30s | %-13s |%n";

    /**
     * Queried several times per call: once for authenticated sessions and up to three times for
     * HTTP sessions.
     */
    private TomcatSessionRegistry m_sessionRegistry;

    public ShowSessionsCommand(final TomcatSessionRegistry sessionRegistry) {
        super("^\\s*show\\s*sessions\\s*$", "show sessions",
              "Displays the currently active sessions for all authenticated principles.");

        m_sessionRegistry = Contracts.nonNullValue(sessionRegistry,
                                                   "session registry");
    }
    
    @Override
    public String execute(final Map<String, String> formalParameters) throws CommandExecutionException {

        final StringBuilder uiPage = new StringBuilder();

        // Output the page header and column headings.
        uiPage.append(String.format("+----------------------+------------------------------------------+--------------------------+--------------------------------+--------------------------------+---------------+%n"));
        uiPage.append(String.format(LINE_FORMAT, "Principal", "Session ID", "Source",
                                                 "Created", "Last Accessed", "Expires (sec)"));
        uiPage.append(String.format("+----------------------+------------------------------------------+--------------------------+--------------------------------+--------------------------------+---------------+%n"));

        // Iterate over the active principals and their sessions.
        final Multimap<Object, AuthenticatedSessionInfo> principalSessions =
            m_sessionRegistry.getAuthenticatedSessions();
        // Collects the ID of every row printed under a principal, so those sessions are excluded
        // from the anonymous section.
        final Set<String> activeSessions = new HashSet<>();
        // Keys that are not IPrincipal produce no rows, but they are still counted in the
        // principal and active-session totals below.
        for (Object obj : principalSessions.keySet()) {
            // Only principals are supported here.
            if (obj instanceof IPrincipal) {
                final IPrincipal principal = (IPrincipal)obj;

                // Get the active sessions for the principal and sort them.
                final List<AuthenticatedSessionInfo> sessions =
                    principalSessions.get(principal).stream().sorted().collect(Collectors.toList());

                boolean firstSession = true;
                for (AuthenticatedSessionInfo sessionInfo : sessions) {
                    activeSessions.add(sessionInfo.getSessionID());
                    // The principal name appears only on that principal's first row. A null
                    // created date prints "Expired" in both the Created and Last Accessed columns.
                    uiPage.append(String.format(
                            LINE_FORMAT, firstSession ? principal.getName() : "",
                            sessionInfo.getSessionID(), principal.getAuthenticationSource(),
                            sessionInfo.getCreatedDate() == null ? "Expired" : 
                                                                   sessionInfo.getCreatedDate(),
                            sessionInfo.getCreatedDate() == null ? "Expired" : 
                                                                   sessionInfo.getLastAccessed(),
                            sessionInfo.secondsToTimeout()));
                    firstSession = false;
                }
            }
        }
        
        // Print out all of the un-authenticated sessions.
        boolean firstAnonymous = true;
        for (HttpSession httpSession : m_sessionRegistry.getHttpSessions()) {
            // For example, if the registry holds three HTTP sessions and two were printed under
            // principals, one row appears under "<anonymous>".
            if (!activeSessions.contains(httpSession.getId())) {
                uiPage.append(String.format(LINE_FORMAT, 
                                            firstAnonymous ? "<anonymous>" : "", 
                                            httpSession.getId(), "", "", "", ""));
                firstAnonymous = false;
            }
        }
        // The closing border is written only when at least one of the two sources is non-empty, so
        // an empty registry leaves just the header.
        if (!principalSessions.isEmpty() || !m_sessionRegistry.getHttpSessions().isEmpty()) {
            uiPage.append(String.format("+----------------------+------------------------------------------+--------------------------+--------------------------------+--------------------------------+---------------+%n"));
        }
        
        // Build the summary message.
        final StringBuilder summary = new StringBuilder();
        summary.append("Total Principals: ");
        summary.append(principalSessions.keySet().size());
        summary.append("\n");
        summary.append("Total Active Sessions: ");
        // Counts every value in the multimap, including sessions of keys that are not principals.
        summary.append(principalSessions.values().size());
        summary.append("\n");
        summary.append("Total Sessions: ");
        // Counts all HTTP sessions, both authenticated and anonymous.
        summary.append(m_sessionRegistry.getHttpSessions().size());
        summary.append("\n");
        
        return "Session information:\n" + summary.toString() + "\n" + uiPage.toString();
    }
}
