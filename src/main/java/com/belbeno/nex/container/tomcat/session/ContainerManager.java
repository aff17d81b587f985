package com.belbeno.nex.container.tomcat.session;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.Session;
import org.apache.catalina.session.StandardManager;
import org.apache.catalina.session.StandardSession;

/**
 * The manager of the sessions of the console's web context. The managers that run can be asked for
 * a session by its ID, as the legacy APIs do for the session ID that a request names.
 */
public abstract class ContainerManager extends StandardManager
{
	private static final Set<ContainerManager> ms_runningManagers = new CopyOnWriteArraySet<>();

	/**
	 * @return The session of the ID in a running manager, or null.
	 */
	public static StandardSession findContainerSession(String sessionID)
	{
		for (ContainerManager manager : ms_runningManagers)
		{
			try
			{
				Session session = manager.findSession(sessionID);
				if (session instanceof StandardSession)
					return (StandardSession)session;
			}
			catch (IOException e)
			{
				// A manager that cannot look the ID up does not hold the session.
			}
		}
		return null;
	}

	@Override
	protected synchronized void startInternal() throws LifecycleException
	{
		super.startInternal();
		ms_runningManagers.add(this);
	}

	@Override
	protected synchronized void stopInternal() throws LifecycleException
	{
		ms_runningManagers.remove(this);
		super.stopInternal();
	}
}
