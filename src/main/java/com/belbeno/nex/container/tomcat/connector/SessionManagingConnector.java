package com.belbeno.nex.container.tomcat.connector;

import org.apache.catalina.Session;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.connector.Request;
import org.springframework.util.AntPathMatcher;

/**
 * A connector whose requests to the stateless paths, such as the REST API, use an existing session
 * but never create one.
 */
public class SessionManagingConnector extends Connector
{
	private static final AntPathMatcher PATH_MATCHER = new AntPathMatcher();

	private final String[] m_statelessPaths;

	/**
	 * @param statelessPaths The Ant patterns of the paths, under the context, that create no session.
	 */
	public SessionManagingConnector(String... statelessPaths)
	{
		m_statelessPaths = statelessPaths;
	}

	/**
	 * @param protocol The protocol handler of the connector.
	 */
	public SessionManagingConnector(String protocol, String... statelessPaths)
	{
		super(protocol);
		m_statelessPaths = statelessPaths;
	}

	@Override
	public Request createRequest()
	{
		Request request = new Request()
		{
			@Override
			protected Session doGetSession(boolean create)
			{
				return super.doGetSession(create && !isStateless(this));
			}
		};
		request.setConnector(this);
		return request;
	}

	private boolean isStateless(Request request)
	{
		String uri = request.getRequestURI();
		String contextPath = request.getContextPath();
		String path = uri == null ? "" : contextPath == null ? uri : uri.substring(Math.min(contextPath.length(), uri.length()));
		for (String pattern : m_statelessPaths)
		{
			if (PATH_MATCHER.match(pattern, path))
				return true;
		}
		return false;
	}
}
