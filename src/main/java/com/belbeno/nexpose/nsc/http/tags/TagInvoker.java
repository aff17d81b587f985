/*
 * Runs one tag tree for one request. Request parameters are first melded into every '@' param in
 * the tree; then the tag's library is fetched by name, and the library's handler for the tag name
 * is called. Binding must come first so that the handler, and any child tags it processes, read
 * request values through Tag.getParam.
 */
package com.belbeno.nexpose.nsc.http.tags;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Binds request values into tags and dispatches tags to their handlers.
 */
public final class TagInvoker
{

	public TagInvoker() {
	}

	/**
	 * Bind request values into the tag and its sub tags, then invoke
	 * the handler registered for the tag in its tag library.
	 *
	 * @param tag the tag
	 * @param request the request obj
	 * @param response the response obj
	 * @return the result of the tag handler
	 * @throws TagException on error to be handed off to the server container
	 */
	public boolean invoke(Tag tag, HttpServletRequest request, HttpServletResponse response)
	throws TagException, IOException
	{
		if (null == tag)
		{
			throw new IllegalArgumentException("tried to invoke() with null tag");
		}

		Map<String, String[]> reqMap = request.getParameterMap();
		if (null != reqMap) {
			meld(tag, reqMap);
		}

		ITagLibrary lib = BasicTagLibraryContainer.getInstance().getLibrary(tag.getLibName());
		if (null == lib)
		{
			// A library name that resolves to nothing is reported as a checked TagException before
			// any handler lookup.
			throw new TagException("no library found during invoke()");
		}

		TagHandler handler = lib.lookup(tag.getTagName());
		return handler.handle(tag, request, response);
	}

	// Recursively fill in any values from a request into tag parameters wherever appropriate (param1 = @param1).
	private void meld(Tag tag, Map<String, String[]> reqMap) throws TagException {
		// Children are bound before the tag's own params; each tag in the tree is visited once and
		// reads the same request map.
		Iterator<Tag> childIt = tag.getChildren();
		while (childIt.hasNext())
		{
			meld(childIt.next(), reqMap);
		}

		String key = "";
		List<String> listedValues = null;
		String listedValue = null;
		for (String s : tag.getParamKeys())
		{
			key = "";
			if (tag.isDynamicParam(s))
			{
				key = tag.getParamStaticValue(s);
				if (null == key)
				{
					key = "";
				}
				// Strips the leading '@': a static "@scanId" becomes the request key "scanId", and
				// a bare "@" becomes "".
				key = key.substring(1,key.length());
				String[] reqVals = reqMap.get(key);
				listedValues = (null == reqVals) ? null : Arrays.asList(reqVals);
				// Only the first value of a multi-valued param is bound. An absent or empty param
				// binds "", so no earlier bound value survives.
				if (null == listedValues || listedValues.size() == 0) {
					listedValue = "";
				}
				else
				{
					listedValue = listedValues.get(0);
				}

				try
				{
					tag.bindParam(s, listedValue);
				}
				catch (IllegalArgumentException iae)
				{
					// Turns a rejected bind into the checked TagException that invoke declares.
					throw new TagException(iae);
				}
			}
		}
	}

}
