/*
 * Base class for the code behind each tag. TagInvoker calls handle after binding request values
 * into the tag, and the return value decides whether the tag body is processed. Subclasses get
 * helpers that read params either straight from the request or from the tag through Tag.getParam;
 * the required variants throw TagException with MALFORMED_TAG on missing, empty or unparseable
 * values. findParameter searches the request, then the tag and its ancestors. setPortletParam
 * stores a flag in the session under the portlet id it finds, and sendXmlError writes a failed
 * AJAX response.
 */
package com.belbeno.nexpose.nsc.http.tags;

import com.belbeno.nexpose.nsc.tomcat.ajax.AjaxHttpMessageConverter;
import com.belbeno.nexpose.nsc.tomcat.ajax.AjaxObject;
import com.belbeno.util.ExceptionUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This represents a Tag Handler -- a component that does the actual
 * work of a tag.  For every custom tag, there is always a Tag Handler
 * that is called to process that tag.
 */

public abstract class TagHandler
{

	public boolean hasParameter(HttpServletRequest req, String param)
	{
		String val = req.getParameter(param);
		// An empty value counts the same as an absent one, matching the rule in
		// getRequiredParameter.
		return (val != null) && (val.length() > 0);
	}

	public int getIntParameter(HttpServletRequest req, String param) throws TagException
	{
		// Example: "42" yields 42, while "3000000000" exceeds the int range and fails here even
		// though getLongParameter accepts it; "" or a missing param fails earlier as missing.
		String val = getRequiredParameter(req, param);
		try
		{
			return Integer.parseInt(val);
		}
		catch (NumberFormatException ignored)
		{
			throw new TagException(TagException.MALFORMED_TAG,
				"Invalid value " + val + " for " + param);
		}
	}

	public long getLongParameter(HttpServletRequest req, String param) throws TagException
	{
		String val = getRequiredParameter(req, param);
		try
		{
			return Long.parseLong(val);
		}
		catch (NumberFormatException ignored)
		{
			throw new TagException(TagException.MALFORMED_TAG,
				"Invalid value " + val + " for " + param);
		}
	}

	/**
	 * Get a required param from a request.
	 *
	 * @param req request
	 * @param param request path name
	 * @return the value of the param
	 * @throws TagException If missing
	 */
	public String getRequiredParameter(HttpServletRequest req, String param)
	throws TagException
	{
		String val = req.getParameter(param);
		if (null == val || val.length() == 0)
		{
			throw new TagException(TagException.MALFORMED_TAG, "Missing param " + param);
		}
		return val;
	}

	/**
	 * Check if a param is set.
	 * 
	 * @param param request path name
	 * @return true if the param is non-empty
	 */
	public boolean hasParameter(Tag tag, String param)
	{
		// Reads the tag's effective value. For a dynamic param this is the request value that
		// TagInvoker bound, and a request param that was absent binds "", so it reads as unset.
		String val = tag.getParam(param);
		return (val != null) && (val.length() > 0);
	}

	/**
	 * Get a param as an integer from a tag.
	 *
	 * @param tag the tag
	 * @param param request path name
	 * @return the value of the param
	 * @throws TagException If missing or otherwise corrupted data
	 */
	public int getIntParameter(Tag tag, String param) throws TagException
	{
		String val = getRequiredParameter(tag, param);
		try
		{
			return Integer.parseInt(val);
		}
		catch (NumberFormatException ignored)
		{
			// The message names the param and the bad text, so "x1" for "count" yields "Invalid
			// value x1 for count".
			throw new TagException(TagException.MALFORMED_TAG,
				"Invalid value " + val + " for " + param);
		}
	}

	/**
	 * Get a param as a long integer from a tag.
	 *
	 * @param tag the tag
	 * @param param request path name
	 * @return the value pf the param
	 * @throws TagException If missing or otherwise corrupted data
	 */
	public long getLongParameter(Tag tag, String param) throws TagException
	{
		String val = getRequiredParameter(tag, param);
		try
		{
			return Long.parseLong(val);
		}
		catch (NumberFormatException ignored)
		{
			throw new TagException(TagException.MALFORMED_TAG,
				"Invalid value " + val + " for " + param);
		}
	}

	/**
	 * Get a required param from a tag.
	 *
	 * @param tag the tag
	 * @param param request path name
	 * @return the value of the param
	 * @throws TagException If missing
	 */
	public String getRequiredParameter(Tag tag, String param) throws TagException
	{
		String val = tag.getParam(param);
		if (null == val || val.length() == 0)
		{
			throw new TagException(TagException.MALFORMED_TAG, "Missing param " + param);
		}
		return val;
	}

	/**
	 * Find a parameter based on the following rules.
	 *
	 * 1) contained within the request?
	 * 2) contained within tag?
	 * 3) contained within an ancestor of tag?
	 *
	 * @param tag
	 * @param h requet
	 * @param key name of param
	 * @return value or null if not found
	 */
	protected String findParameter(Tag tag, HttpServletRequest h, String key)
	{
		// A non-empty request value wins even over a value set on the tag itself. Each step then
		// tries the current tag's effective param and moves to its parent, stopping at the first
		// non-empty value or after the root.
		String v = h.getParameter(key);
		Tag parent = tag;
		while (parent != null && (v == null || v.length() == 0))
		{
			v = parent.getParam(key);
			parent = parent.getParent();
		}

		// When nothing non-empty is found, the last value read is returned, which may be "" rather
		// than null. Example: request "portletID" is empty, the tag lacks it and its parent has
		// "p7", so the result is "p7".
		return v;
	}

	/**
	 * set the value of this handler's "button" on the client side portlet. Find the caller's portletID.
	 *
	 * @param tag the tag
	 * @param h the net obj
	 * @param value value to set it to
	 */
	protected void setPortletParam(Tag tag, HttpServletRequest h, boolean value)
	{
		String id = findParameter(tag, h, "portletID");
		if (id != null && id.length() != 0)
		{
			// Stores "1" or "0" as a string session attribute keyed by the portlet id, and
			// getSession creates a session if none exists; without a non-empty id nothing is
			// stored.
			h.getSession().setAttribute(id, value ? "1" : "0");
		}
	}

	protected void sendXmlError(String code, HttpServletResponse resp, Throwable thr)
	throws IOException
	{
		String msg = thr.getMessage();
		if (null == msg)
		{
			// A null message, as for exceptions built without one, falls back to the full stack
			// trace text, so the client still receives a description.
			msg = ExceptionUtils.getStackTraceAsString(thr);
		}
		sendXmlError(code, resp, msg);
	}

	protected void sendXmlError(String code, HttpServletResponse resp, String msg)
	throws IOException
	{
		AjaxHttpMessageConverter msgConverter = new AjaxHttpMessageConverter();
		// The content type is set before getWriter is called, so it applies to the body written
		// below.
		resp.setContentType("text/xml");
		AjaxObject data = new AjaxObject(msg);
		// Marks the object as a failure before it is serialized to the response writer.
		data.setSuccess(false);
		msgConverter.writeAjaxResponse(data, resp.getWriter());
	}

	/**
	 * This is the entry point for custom handler invocation.
	 * This is roughly equivalent to doStart/End tag.  This
	 * method determines if the body in the tag should be
	 * executed or not.
	 *
	 * @param tag the tag
	 * @param req request
	 * @param resp response
	 * @return true if the body should be processed
	 * @throws TagException on error, to be handled by caller
	 * @throws java.io.IOException
	 */
	public abstract boolean handle(Tag tag, HttpServletRequest req, HttpServletResponse resp)
	throws TagException, IOException;

	/**
	 * The start of the tag has been reached.
	 *
	 * @param tag the tag
	 * @throws TagException on error
	 */
	public abstract void doStartTag(Tag tag) throws TagException;

	/**
	 * The end of the tag has been reached.
	 *
	 * @param tag the tag
	 * @throws TagException on error
	 */
	public abstract void doEndTag(Tag tag) throws TagException;
}
