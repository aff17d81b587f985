package com.belbeno.nex.container.tomcat.session;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.belbeno.spring.security.session.AuthenticatedSessionInfo;
import com.belbeno.spring.security.session.HttpSessionAwareSessionRegistry;
import com.belbeno.spring.security.session.ISessionAnonymizer;

import org.apache.catalina.session.StandardSession;
import org.springframework.security.core.session.SessionInformation;

/**
 * The registry of the web container's sessions, which also lists the sessions of each authenticated
 * principal.
 */
public class TomcatSessionRegistry extends HttpSessionAwareSessionRegistry<ISessionAnonymizer>
{
	public TomcatSessionRegistry(ISessionAnonymizer sessionAnonymizer)
	{
		super(sessionAnonymizer);
	}

	/**
	 * @return The live sessions of each principal, with their HTTP session where the container still
	 *         holds it.
	 */
	public Multimap<Object, AuthenticatedSessionInfo> getAuthenticatedSessions()
	{
		Multimap<Object, AuthenticatedSessionInfo> sessions = LinkedHashMultimap.create();
		for (Object principal : getAllPrincipals())
		{
			for (SessionInformation information : getAllSessions(principal, false))
			{
				String sessionID = information.getSessionId();
				sessions.put(principal, new AuthenticatedSessionInfo(sessionID, getSession(sessionID)));
			}
		}
		return sessions;
	}

	/**
	 * Marks the container's session of an ID as accessed now, as a request of the session would.
	 *
	 * @return The session, or null where there is no valid session of the ID.
	 */
	public StandardSession access(String sessionID)
	{
		StandardSession session = ContainerManager.findContainerSession(sessionID);
		if (session == null || !session.isValid())
			return null;
		session.access();
		session.endAccess();
		return session;
	}
}
