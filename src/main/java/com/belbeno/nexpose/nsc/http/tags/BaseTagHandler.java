package com.belbeno.nexpose.nsc.http.tags;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.util.HtmlUtils;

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
}
