/*
 * Renders tagged HTML or XML pages. A requested URI is resolved against the configured web
 * resource root, the file is parsed into a list of literal HTML strings and tag objects, and each
 * item is written or invoked in order. Spring injects the resolver, root location and application
 * context, then afterPropertiesSet turns the root location into the resource list that processTags
 * searches.
 */
package com.belbeno.nexpose.nsc.controller;

import com.belbeno.contracts.Contracts;
import com.belbeno.lang.Collections;
import com.belbeno.log.LoggerConstants;
import com.belbeno.net.http.HTTPException;
import com.belbeno.net.http.HTTPStatus;
import com.belbeno.nexpose.nsc.http.tags.HTMLString;
import com.belbeno.nexpose.nsc.http.tags.Tag;
import com.belbeno.nexpose.nsc.http.tags.TagException;
import com.belbeno.nexpose.nsc.http.tags.TagInvoker;
import com.belbeno.nexpose.nsc.http.tags.XTagHTMLParser;
import com.belbeno.nexpose.nsc.web.resource.StyleResourceResolver;
import com.belbeno.spring.mvc.mapping.OverrideTypeRequestMapping;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Very basic tag handling implementation
 */
@PrivateAPI
public class TagHandlerController implements ApplicationContextAware, InitializingBean
{
	/**
	 * Setter for property 'styleResourceResolver'.
	 * 
	 * @param styleResourceResolver Value to set.
	 */
	public void setStyleResourceResolver(StyleResourceResolver styleResourceResolver)
	{
		m_styleResourceResolver = Contracts.nonNullValue(styleResourceResolver, "style resource resolver");
	}

	/**
	 * Setter for property 'webResourceRoot'.
	 * 
	 * @param webResourceRoot Value to set.
	 */
	public void setWebResourceRoot(String webResourceRoot)
	{
		m_resourceLocation = Contracts.nonNullValue(webResourceRoot, "resource location");
	}

	/**
	 * Matches any path whose last segment ends in .html, .xml, .thtml or .txml, for example
	 * /site/report.thtml, and GET, HEAD and POST are all rendered the same way.
	 */
	@OverrideTypeRequestMapping
	@ResponseBody
	@RequestMapping(value = "**/{file:.*\\.t?(?:html|xml)}", method = {RequestMethod.GET, RequestMethod.HEAD, RequestMethod.POST})
	public void processTags(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		String requestedUri = request.getRequestURI();

		// Resolution searches only m_webResources, which is built in afterPropertiesSet; a null
		// result means no file backs this URI and becomes a 404.
		Resource resource = m_styleResourceResolver.resolveResource(request, requestedUri, m_webResources, null);

		if (resource == null)
		{
			throw new HTTPException(HttpServletResponse.SC_NOT_FOUND, "The requested resource " + requestedUri + " is not available.");
		}

		boolean errorCodeHandlingRequired = false;
		// Check if error code is specified as an input to the request
		String errorCodeParam = request.getParameter("error-code");

		// An error-code parameter such as 404 replaces the 200 status, and a non-numeric value
		// makes Integer.valueOf throw before anything is written; the flag later forces an HTML
		// content type even for XML URIs.
		if (null != errorCodeParam)
		{
			response.setStatus(HTTPStatus.validate(Integer.valueOf(errorCodeParam)));
			errorCodeHandlingRequired = true;
		}
		else
		{
			response.setStatus(HttpServletResponse.SC_OK);
		}

		response.setCharacterEncoding("UTF-8");

		// True for .xml and .txml paths alike, since only the suffix is checked.
		boolean xmlRequested = requestedUri.endsWith("xml");
		List<?> contentToRender = null;
		try
		{
			XTagHTMLParser parser = new XTagHTMLParser();
			parser.init();
			contentToRender = parser.parse(resource.getFile());
			// A parse that fails or returns null degrades to an empty list, so the response still
			// gets its status, content type and, for HTML, the doctype, but no body.
			if (null == contentToRender)
			{
				LoggerConstants.DEFAULT_LOGGER.info("Parsing returned null content, creating a blank one.");
				contentToRender = new ArrayList<>();
			}
		}
		catch (Throwable t)
		{
			LoggerConstants.DEFAULT_LOGGER.error(this.getClass().getName() + ".init()::parse content: ", t);
			contentToRender = new ArrayList<>();
		}

		if (xmlRequested && !errorCodeHandlingRequired)
		{
			response.setContentType("text/xml");
		}
		else
		{
			response.setContentType("text/html");
		}

		String printDocTypeParam = request.getParameter("printDocType");

		// The doctype is written for HTML unless printDocType is exactly "0"; XML responses never
		// get one.
		if ((printDocTypeParam == null || !printDocTypeParam.equals("0")) && !xmlRequested)
		{
			response.getWriter().write("<!DOCTYPE html>\n");
		}

		TagInvoker invoker = new TagInvoker();

		for (int i = 0, size = contentToRender.size(); i < size; ++i)
		{
			Object content = contentToRender.get(i);
			Tag tag = null;
			if (content instanceof HTMLString)
			{
				response.getWriter().write(((HTMLString)content).toString());
			}
			else if (content instanceof Tag)
			{
				try
				{
					tag = (Tag)content;
					// A false result from a tag stops rendering of all remaining content.
					if (invoker.invoke(tag, request, response) == false)
					{
						break;
					}
				}
				catch (Throwable t)
				{
					// A failure in one tag is logged and the loop moves on to the next item; a
					// TagException wrapping an HTTPException also copies that exception's status
					// to the response.
					if (t instanceof TagException)
					{
						TagException te = (TagException)t;
						if (te.getCause() instanceof HTTPException)
						{
							HTTPException hte = (HTTPException)te.getCause();
							response.setStatus(hte.statusCode());
						}
						// Names the tag, or falls back to its list index i when no tag was
						// assigned.
						final String tagDescription = (tag != null ? tag.getTagName() : Integer.toString(i)) + ".";
						LoggerConstants.DEFAULT_LOGGER.error("Error processing tag " + tagDescription, t);
					}
					else
					{
						LoggerConstants.DEFAULT_LOGGER.error("Error in handling GET operating on tag", t);
					}
				}
			}
		}
	}

	/*
	 * See javadoc on interface ApplicationContextAware
	 */
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException
	{
		// The application context is kept only as the ResourceLoader used in afterPropertiesSet.
		m_resourceLoader = Contracts.nonNullValue(applicationContext, "resource loader");
	}

	/*
	 * See javadoc on interface InitializingBean
	 */
	@Override
	public void afterPropertiesSet() throws Exception
	{
		// Wraps the single resource at the configured root location in a list; Spring sets the
		// location and context before calling this method.
		m_webResources = Collections.listOf(m_resourceLoader.getResource(m_resourceLocation));
	}

	private StyleResourceResolver m_styleResourceResolver;
	private String m_resourceLocation;
	private List<Resource> m_webResources;
	private ResourceLoader m_resourceLoader;
}
