package com.belbeno.nex.container.tomcat.session;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.session.StandardSession;
import org.apache.catalina.valves.ValveBase;

/**
 * A session manager whose sessions are not touched by the requests of one path, such as the page
 * that a browser polls for the time left in its session: those requests neither keep the session
 * alive nor count as its last access.
 */
public class NonTouchingSessionManager extends ContainerManager
{
	/** Whether the request of the current thread is one that does not touch its session. */
	private static final ThreadLocal<Boolean> ms_nonTouching = new ThreadLocal<>();

	private final String m_nonTouchingPath;

	/**
	 * @param nonTouchingPath The path, under the context, of the requests that do not touch the
	 *        session.
	 */
	public NonTouchingSessionManager(String nonTouchingPath)
	{
		m_nonTouchingPath = nonTouchingPath;
	}

	@Override
	protected synchronized void startInternal() throws LifecycleException
	{
		getContext().getPipeline().addValve(new ValveBase(true)
		{
			@Override
			public void invoke(Request request, Response response) throws IOException, ServletException
			{
				String path = request.getRequestURI().substring(request.getContextPath().length());
				ms_nonTouching.set(m_nonTouchingPath.equals(path));
				try
				{
					getNext().invoke(request, response);
				}
				finally
				{
					ms_nonTouching.remove();
				}
			}
		});
		super.startInternal();
	}

	@Override
	protected StandardSession getNewSession()
	{
		return new NonTouchingSession(this);
	}

	/**
	 * A session whose access by a non-touching request leaves its access times as they were.
	 */
	private static class NonTouchingSession extends StandardSession
	{
		private static final long serialVersionUID = 1L;

		private transient volatile boolean m_untouchedAccess;

		NonTouchingSession(NonTouchingSessionManager manager)
		{
			super(manager);
		}

		@Override
		public void access()
		{
			if (Boolean.TRUE.equals(ms_nonTouching.get()))
			{
				m_untouchedAccess = true;
				if (ACTIVITY_CHECK)
					accessCount.incrementAndGet();
			}
			else
			{
				super.access();
			}
		}

		@Override
		public void endAccess()
		{
			if (m_untouchedAccess)
			{
				m_untouchedAccess = false;
				isNew = false;
				if (ACTIVITY_CHECK)
					accessCount.decrementAndGet();
			}
			else
			{
				super.endAccess();
			}
		}
	}
}
