package com.belbeno.nexpose.nsc.controller;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.domain.tag.TagCriticalityCriteriaException;
import com.belbeno.nex.domain.tag.TagCycleException;
import com.belbeno.nex.domain.tag.TagException;
import com.belbeno.nexpose.tags.TagServiceException;

import java.io.IOException;
import java.util.Locale;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.context.MessageSource;

/**
 * An error handler for tags.
 */
public class TagErrorHandler
{
	/**
	 * Setter for property 'messageSource'.
	 * 
	 * @param messageSource Value to set.
	 */
	public void setMessageSource(MessageSource messageSource)
	{
		m_messageSource = Objects.requireNonNull(messageSource, "The message source cannot be null.");
	}

	/**
	 * Handle a tag cycle exception.
	 * 
	 * @param exception The exception instance.
	 * @param request The http request.
	 * @param response The http response.
	 * @param locale The user's locale.
	 * @throws IOException 
	 */
	public void handle(TagCycleException exception, HttpServletRequest request, HttpServletResponse response, Locale locale) throws IOException
	{
		nullCheck(exception, request, response);
		response.setStatus(HttpServletResponse.SC_CONFLICT);
		// The tag name is HTML-escaped because the formatted message is written directly into the
		// response body.
		String message = m_messageSource.getMessage("tag.errorcode.tag_cycle", escapeArguments(new String[] {exception.getTagName()}), locale);
		response.getWriter().write(message);
	}

	/**
	 * Handle tag service exceptions
	 * 
	 * @param exception the exception
	 * @param request The http request
	 * @param response The http response
	 * @param locale The user's locale.
	 * @throws IOException
	 */
	public void handle(TagServiceException exception, HttpServletRequest request, HttpServletResponse response, Locale locale) throws IOException
	{
		nullCheck(exception, request, response);
		TagServiceException.ErrorCode errorCode = exception.getErrorCode();
		// The status comes from the error code's category, so different codes of this exception
		// can produce different statuses.
		response.setStatus(BaseController.getHTTPStatusCode(errorCode.getCategory(), request));
		String message = m_messageSource.getMessage(errorCode.getErrorName(), escapeArguments(exception.getArguments()), locale);
		response.getWriter().write(message);
	}


	/**
	 * Handle the tag exception.
	 * 
	 * @param exception The exception instance.
	 * @param request The http request.
	 * @param response The http response.
	 * @param locale The user locale.
	 * @throws IOException If there isn't a writer.
	 */
	public void handle(TagException exception, HttpServletRequest request, HttpServletResponse response, Locale locale) throws IOException
	{
		nullCheck(exception, request, response);
		TagException.ErrorCode errorCode = exception.getErrorCode();
		response.setStatus(BaseController.getHTTPStatusCode(errorCode.getCategory(), request));
		// Unlike the other handlers, this one passes the exception's localized message as default
		// text. A missing key then yields that text instead of an exception.
		String message = m_messageSource.getMessage(errorCode.getErrorName(), escapeArguments(exception.getArguments()), exception.getLocalizedMessage(), locale);
		response.getWriter().write(message);
	}

	/**
	 * Handle the tag criticality exception.
	 * 
	 * @param exception The exception instance.
	 * @param request The http request.
	 * @param response The http response.
	 * @param locale The user locale.
	 * @throws IOException If there isn't a writer.
	 */
	public void handle(TagCriticalityCriteriaException exception, HttpServletRequest request, HttpServletResponse response, Locale locale) throws IOException
	{
		nullCheck(exception, request, response);
		// The status is always 409 for this exception, whatever caused it.
		response.setStatus(HttpServletResponse.SC_CONFLICT);
		String message = m_messageSource.getMessage("tag.errorcode.criticality.criteria.tag.applied", new String[]{exception.getLocalizedMessage()}, locale);
		response.getWriter().write(message);
	}


	/**
	 * Check to ensure all parameters are non-null.
	 * 
	 * @param exception The exception instance.
	 * @param request The http request.
	 * @param response The http response.
	 */
	private void nullCheck(Exception exception, HttpServletRequest request, HttpServletResponse response)
	{
		Objects.requireNonNull(exception, "The exception cannot be null.");
		Objects.requireNonNull(response, "The response cannot be null.");
		Objects.requireNonNull(request, "The request cannot be null");
		// Every handler passes through here first, so the full exception is logged before the
		// status or body is written.
		LoggerConstants.DEFAULT_LOGGER.error(exception.getMessage(), exception);
	}

	/**
	 * Ensures all the arguments are escaped.
	 * 
	 * @param arguments The arguments to escape.
	 * @return An escaped argument array.
	 */
	private String[] escapeArguments(Object[] arguments)
	{
		String[] escapedArguments = null;
		
		// Null or empty input yields null rather than an empty array. Null entries stay null. For
		// example, {"<b>", null, 5} becomes {"&lt;b&gt;", null, "5"}.
		if (arguments != null && arguments.length > 0)
		{
			escapedArguments = new String[arguments.length];
			for (int i = 0; i < arguments.length; ++i)
			{
				if (arguments[i] != null)
				{
					escapedArguments[i] = StringEscapeUtils.escapeHtml(arguments[i].toString());
				}
			}
		}
		
		return escapedArguments;
	}

	private MessageSource m_messageSource;
}
