/*
 * Lists every configured authentication source, writing one AuthenticatorSummary element each with
 * its numeric ID, name and type. The parent user handler is called after the root check and reads
 * the optional id attribute. The listing does not use that value, and the request takes no other
 * parameters.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.belbeno.nex.system.auth.AuthenticationSource;
import com.belbeno.nex.system.auth.AuthenticatorRepository;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UserAuthenticatorListingRequestHandler extends UserRequestHandler
{
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	throws SAXException
	{
		if(!"UserAuthenticatorListingRequest".equals(qName))
		{
			throw new SAXException("Expected UserAuthenticatorListingRequest, received " + qName);
		}
		// The root name is checked first so that the parent only reads attributes from a valid
		// request.
		super.startElement(uri, localName, qName, attributes);
	}

	@Override
	protected String getRequestType()
	{
		return "UserAuthenticatorListing";
	}

	@Override
	protected void handleRequest(final HttpServletRequest req, final HttpServletResponse resp)
	throws IOException
	{
		Writer writer = resp.getWriter();

		writer.write("<UserAuthenticatorListingResponse success=\"1\">\n");
		AuthenticatorRepository authenticatorRepository = NexsharedAvoidUsingMeBeanProvider.getAuthenticatorRepository();

		// The repository's collection is cast through a raw Collection, which is an unchecked
		// conversion; each element is assumed to be an AuthenticationSource.
		for(AuthenticationSource authSource : (Collection<AuthenticationSource>) (Collection) authenticatorRepository.getAuthenticators())
		{
			writer.write("<AuthenticatorSummary id=\"");
			// The source's ID wrapper is expected to hold an Integer; any other type fails the
			// cast.
			writer.write(Integer.toString((Integer) authSource.getID().getID()));
			writer.write("\" authSource=\"");
			// The name and type come from outside this code and go into attributes, so they are
			// escaped; the numeric ID needs no escaping.
			writeEscaped(writer,authSource.getAuthenticatorName());
			writer.write("\" authModule=\"");
			writeEscaped(writer,authSource.getAuthenticatorType());
			writer.write("\"/>\n");
		}

		writer.write("</UserAuthenticatorListingResponse>\n");
	}
}
