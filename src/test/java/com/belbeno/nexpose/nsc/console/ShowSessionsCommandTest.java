package com.belbeno.nexpose.nsc.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.belbeno.nex.container.tomcat.session.TomcatSessionRegistry;
import com.belbeno.nexpose.nsc.web.security.SessionAnonymizer;
import com.belbeno.usermanage.PrincipalUser;

import java.util.Date;

import org.apache.catalina.session.StandardManager;
import org.apache.catalina.session.StandardSession;
import org.junit.jupiter.api.Test;
import org.springframework.security.web.session.HttpSessionCreatedEvent;

/**
 * The "show sessions" console command, matched and run as the console runs a typed command, over the
 * session registry of the web server with Tomcat's sessions.
 */
class ShowSessionsCommandTest
{
	private static final String LINE = "| %-20s | %-40s | %-24s | %-30s | %-30s | %-13s |%n";
	private static final String BORDER = "+----------------------+------------------------------------------+--------------------------+"
		+ "--------------------------------+--------------------------------+---------------+%n";

	private static StandardSession session(StandardManager manager, String id, long created)
	{
		StandardSession session = new StandardSession(manager);
		session.setValid(true);
		session.setCreationTime(created);
		session.setMaxInactiveInterval(-1);
		session.setId(id, false);
		return session;
	}

	/**
	 * A principal's sessions are listed oldest first under its name, then the sessions of no principal
	 * as anonymous, with the totals; a line of more words is not the command.
	 */
	@Test
	void listsThePrincipalsSessionsThenTheAnonymousOnes() throws Exception
	{
		StandardManager manager = new StandardManager();
		TomcatSessionRegistry registry = new TomcatSessionRegistry(new SessionAnonymizer());
		PrincipalUser admin = new PrincipalUser("admin", "DataStore", null, false);
		StandardSession newer = session(manager, "B2", 2_000_000L);
		StandardSession older = session(manager, "A1", 1_000_000L);
		StandardSession anonymous = session(manager, "C3", 3_000_000L);
		for (StandardSession session : new StandardSession[] {newer, older, anonymous})
			registry.onApplicationEvent(new HttpSessionCreatedEvent(session));
		registry.registerNewSession("B2", admin);
		registry.registerNewSession("A1", admin);

		ShowSessionsCommand command = new ShowSessionsCommand(registry);
		assertNull(command.match("show sessions all"));
		assertEquals("Session information:\nTotal Principals: 1\nTotal Active Sessions: 2\nTotal Sessions: 3\n\n"
			+ String.format(BORDER) + String.format(LINE, "Principal", "Session ID", "Source", "Created", "Last Accessed", "Expires (sec)")
			+ String.format(BORDER)
			+ String.format(LINE, "admin", "A1", "DataStore", new Date(1_000_000L), new Date(1_000_000L), 0)
			+ String.format(LINE, "", "B2", "DataStore", new Date(2_000_000L), new Date(2_000_000L), 0)
			+ String.format(LINE, "<anonymous>", "C3", "", "", "", "")
			+ String.format(BORDER), command.execute(command.match(" show sessions ")));
	}
}
