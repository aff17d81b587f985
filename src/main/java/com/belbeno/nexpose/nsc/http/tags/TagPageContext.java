/*
 * Adapts an HttpServletRequest and HttpServletResponse to the JSP PageContext API, so tag code can
 * use one without a container-built page context. Every attribute read, write, removal and listing
 * goes through request.getSession() and ignores the scope argument, so any such call may create a
 * session when none exists. The writer comes straight from the response. Page, servlet, include,
 * forward, EL and JspWriter operations throw UnsupportedOperationException, so callers must keep
 * to attributes, request, response and session.
 */
package com.belbeno.nexpose.nsc.http.tags;

import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;

import javax.el.ELContext;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.VariableResolver;

/**
 * An implementation of the Jsp PageContext that can utilize the
 * services and objects available to a tag.  This allows a tag to
 * obtain access to the session, request, and response without requiring
 * the default provided PageContext.
 * All attributes are stored in the session, whatever scope is requested.
 */
public class TagPageContext
extends PageContext
{
	private HttpServletRequest m_request;
	private HttpServletResponse m_response;

	public TagPageContext(HttpServletRequest request, HttpServletResponse response) {
		m_request = request;
		m_response = response;
	}

	/**
	 * Return the response writer, or null if it can't be obtained.
	 */
	public Writer getWriter() {
		try
		{
			// An IOException yields null, so callers must check the result; an
			// IllegalStateException, which the response raises when its output stream was already
			// taken, still propagates.
			return m_response.getWriter();
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * Get request associated with the PageSession
	 */
	public ServletRequest getRequest()
	{
		return m_request;
	}

	/**
	 * Get the response associated with the PageSession
	 */
	public ServletResponse getResponse()
	{
		return m_response;
	}

	/**
	 * Get the session associated with the PageSession
	 */
	public HttpSession getSession()
	{
		// getSession() creates a session if none exists, so even a plain lookup through this class
		// can start one.
		return m_request.getSession();
	}

	public void forward(String relativeUrlPath) throws ServletException, IOException
	{
		// This and the other unsupported members fail immediately instead of returning null, so a
		// tag that relies on them fails at the first call.
		throw new UnsupportedOperationException("This operation is not supported.");
	}

	public Exception getException()
	{
		throw new UnsupportedOperationException("This operation is not supported.");
	}

	public Object getPage()
	{
		throw new UnsupportedOperationException("This operation is not supported.");
	}

	public ServletConfig getServletConfig()
	{
		throw new UnsupportedOperationException("This operation is not supported.");
	}

	public ServletContext getServletContext()
	{
		throw new UnsupportedOperationException("This operation is not supported.");
	}

	public void handlePageException(Exception e) throws ServletException, IOException
	{
		throw new UnsupportedOperationException("This operation is not supported.");
	}

	public void handlePageException(Throwable t) throws ServletException, IOException
	{
		throw new UnsupportedOperationException("This operation is not supported.");
	}

	public void include(String relativeUrlPath, boolean flush) throws ServletException, IOException {
		throw new UnsupportedOperationException("This operation is not supported.");
	}

	public void include(String relativeUrlPath) throws ServletException, IOException {
		throw new UnsupportedOperationException("This operation is not supported.");
	}

	public void initialize(
		Servlet servlet,
		ServletRequest request,
		ServletResponse response,
		String errorPageURL,
		boolean needsSession,
		int bufferSize,
		boolean autoFlush) throws IOException, IllegalStateException,
		IllegalArgumentException {
		throw new UnsupportedOperationException("This operation is not supported.");
	}

	public void release()
	{
		// release also throws, so code that releases page contexts in the usual way must not call
		// it on this one.
		throw new UnsupportedOperationException("This operation is not supported.");
	}

	public Object getAttribute(String name, int scope)
	{
		// The scope is ignored: a lookup in page or request scope still reads the session.
		return m_request.getSession().getAttribute(name);
	}

	public Object getAttribute(String name)
	{
		return m_request.getSession().getAttribute(name);
	}

	public ELContext getELContext()
	{
		throw new UnsupportedOperationException("This operation is not supported.");
	}

	public ExpressionEvaluator getExpressionEvaluator()
	{
		throw new UnsupportedOperationException("This operation is not supported.");
	}

	public Object findAttribute(String name)
	{
		// Searches only the session, never the page, request or application scopes that a
		// container page context would check in turn.
		return m_request.getSession().getAttribute(name);
	}

	public JspWriter getOut()
	{
		throw new UnsupportedOperationException("This operation is not supported.");
	}

	// Returns SESSION_SCOPE if the attribute is in the session, else 0.
	public int getAttributesScope(String name)
	{
		// Consistent with the other lookups, page, request and application scopes are never
		// reported.
		return m_request.getSession().getAttribute(name) != null ? SESSION_SCOPE : 0;
	}

	public VariableResolver getVariableResolver()
	{
		throw new UnsupportedOperationException("This operation is not supported.");
	}

	public Enumeration<String> getAttributeNamesInScope(int scope)
	{
		// Lists session attribute names for any scope, including page scope.
		return m_request.getSession().getAttributeNames();
	}

	public void removeAttribute(String name, int scope)
	{
		// Removes the attribute from the session whatever scope is named.
		m_request.getSession().removeAttribute(name);
	}

	public void setAttribute(String name, Object value, int scope)
	{
		// Example: setAttribute("x", v, REQUEST_SCOPE) stores v in the session, where it outlives
		// the request and is visible to later requests in the same session.
		m_request.getSession().setAttribute(name, value);
	}

	public void removeAttribute(String name)
	{
		m_request.getSession().removeAttribute(name);
	}

	/**
	 * Register the name and value specified in the session
	 */
	public void setAttribute(String name, Object value)
	{
		m_request.getSession().setAttribute(name, value);
	}
}
