package com.belbeno.nexpose.nsc.http.tags;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.util.HtmlUtils;

import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.system.auth.SecurityContextHolderFacade;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.http.RequestHandlerContext;
import com.belbeno.usermanage.IPrincipal;

/**
 * A tag handler that serves each tag of its library with its public method named
 * <code>tag_</code> and the tag's name, taking the tag, the request and the response.
 */
public abstract class BaseTagHandler extends TagHandler
{
	@Override
	public boolean handle(Tag tag, HttpServletRequest req, HttpServletResponse resp) throws TagException, IOException
	{
		Method method;
		try
		{
			method = getClass().getMethod("tag_" + tag.getTagName(), Tag.class, HttpServletRequest.class, HttpServletResponse.class);
		}
		catch (NoSuchMethodException e)
		{
			throw new TagException(TagException.BAD_TAG_NAME, "No handler for tag " + tag.getLibName() + ":" + tag.getTagName());
		}
		try
		{
			method.invoke(this, tag, req, resp);
		}
		catch (IllegalAccessException e)
		{
			throw new TagException(e);
		}
		catch (InvocationTargetException e)
		{
			Throwable cause = e.getCause();
			if (cause instanceof TagException)
				throw (TagException)cause;
			if (cause instanceof IOException)
				throw (IOException)cause;
			if (cause instanceof RuntimeException)
				throw (RuntimeException)cause;
			throw new TagException(cause);
		}
		return true;
	}

	@Override
	public void doStartTag(Tag tag) throws TagException
	{
		// The tag_ method does the whole work of a tag.
	}

	@Override
	public void doEndTag(Tag tag) throws TagException
	{
		// The tag_ method does the whole work of a tag.
	}

	/**
	 * Writes the text HTML-escaped.
	 */
	protected void writeEscaped(Writer out, String text) throws IOException
	{
		if (text != null)
			out.write(HtmlUtils.htmlEscape(text));
	}

	/**
	 * Writes an attribute, its value HTML-escaped, followed by a space.
	 */
	protected void writeAttrEscaped(Writer out, String name, Object value) throws IOException
	{
		out.write(name);
		out.write("=\"");
		writeEscaped(out, value == null ? "" : value.toString());
		out.write("\" ");
	}

	/**
	 * Looks up a message of the console's message source. A null locale stands for the locale of
	 * the current thread.
	 */
	protected String getMessage(String key, Locale locale)
	{
		return NexsharedAvoidUsingMeBeanProvider.getMessageSource().getMessage(key, null,
			locale == null ? LocaleContextHolder.getLocale() : locale);
	}

	/**
	 * @return the session of the request; only an authenticated caller has one.
	 */
	protected HttpSession getSession(HttpServletRequest req)
	{
		if (!SecurityContextHolderFacade.isAuthenticated())
			throw new RuntimeException("Session not found");
		return req.getSession();
	}

	/**
	 * Refuses a request that was not sent with POST.
	 */
	protected void requirePostMethod(HttpServletRequest req) throws TagException
	{
		if (!"POST".equalsIgnoreCase(req.getMethod()))
			throw new TagException(TagException.MALFORMED_TAG, "The request must use POST");
	}

	/**
	 * Returns false when no principal is present.
	 */
	protected boolean isNexposeAdmin()
	{
		IPrincipal p = SecurityContextHolderFacade.getPrincipal();
		return p != null && p.hasRole("nexposeadmin");
	}

	/**
	 * @return the user authenticated on the current thread, or null.
	 */
	protected UserID getCurrentUser()
	{
		User user = SecurityContextHolderFacade.getUser();
		return user == null ? null : user.getID();
	}

	/**
	 * @return a context over the request, named after the requested page.
	 */
	protected RequestHandlerContext newContext(HttpServletRequest req, HttpServletResponse resp)
	{
		return new RequestHandlerContext(req.getRequestURI(), req, resp);
	}

	/**
	 * Get a required param from a tag.
	 */
	protected String getRequiredParam(Tag tag, String param) throws TagException
	{
		return getRequiredParameter(tag, param);
	}

	/**
	 * Get a required param as an integer from a tag.
	 */
	protected int getRequiredIntParam(Tag tag, String param) throws TagException
	{
		return getIntParameter(tag, param);
	}

	/**
	 * @return the param of the tag, or the default when the tag has none.
	 */
	protected String getDefaultParam(Tag tag, String param, String defaultValue)
	{
		return hasParameter(tag, param) ? tag.getParam(param) : defaultValue;
	}
}
