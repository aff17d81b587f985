/*
 * Lists every user of the current silo as UserSummary elements. The elements carry identity,
 * authentication, role, status and count attributes. handleRequest fetches the silo's user
 * summaries and passes them to handleUserSynopsis, which writes one element per user. It also
 * checks each user's account lock state separately.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.system.user.AppUserSummary;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.tenant.UserServiceException;
import com.belbeno.nexpose.user.UserService;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UserListingRequestHandler extends UserRequestHandler
{
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	throws SAXException
	{
		if(!"UserListingRequest".equals(qName))
		{
			throw new SAXException("Expected UserListingRequest, received " + qName);
		}
		// The parent reads an optional id attribute, but the listing covers all silo users
		// regardless.
		super.startElement(uri, localName, qName, attributes);
	}

	@Override
	protected String getRequestType()
	{
		return "UserListing";
	}

	@Override
	protected void handleRequest(final HttpServletRequest req, final HttpServletResponse resp)
	throws IOException, UserServiceException
	{
		Writer writer = resp.getWriter();

		writer.write("<UserListingResponse success=\"1\">");

		UserService userService = NexsharedAvoidUsingMeBeanProvider.getUserService();
		// A UserServiceException from this lookup is not caught here; it leaves handleRequest, as
		// its throws clause declares.
		Collection<AppUserSummary> userSynopsis = userService.getSiloUserSummaries();

		handleUserSynopsis(writer, userSynopsis);

		writer.write("</UserListingResponse>\n");
	}

	private void handleUserSynopsis(Writer writer, Collection<AppUserSummary> userSynopsis)
	{
		for(AppUserSummary uservsyn : userSynopsis)
		{
			try
			{
				boolean locked = false;
				try
				{
					// Lock state is asked by login name from the virtual host's user manager, not
					// from the summary.
					locked = NSCAvoidUsingMeBeanProvider.getVirtualHost().getUserManager().isAccountLocked(uservsyn.getLoginName());
				}
				catch(IllegalStateException illegal)
				{
					// When the lock state can't be determined because the user manager throws
					// IllegalStateException, the user is reported as unlocked rather than failing
					// the listing.
					locked = false;
				}

				writer.write("<UserSummary id=\"");
				writer.write(Integer.toString((Integer)uservsyn.getUserID().getID()));
				writer.write("\" authSource=\"");
				writeEscaped(writer,uservsyn.getAuthName());
				writer.write("\" authModule=\"");
				writeEscaped(writer,uservsyn.getAuthModule());
				writer.write("\" userName=\"");
				writeEscaped(writer,uservsyn.getLoginName());
				writer.write("\" fullName=\"");
				writeEscaped(writer,uservsyn.getFullName());
				writer.write("\" email=\"");
				writeEscaped(writer,uservsyn.getEmail());
				writer.write("\" administrator=\"");
				// The administrator flag is worked out for the current silo, so the same user can
				// show "1" in one silo and "0" in another.
				writeEscaped(writer,uservsyn.isAdmin(NexsharedAvoidUsingMeBeanProvider.getSiloIDProvider().getID()) ? "1" : "0");
				writer.write("\" disabled=\"");
				writeEscaped(writer,uservsyn.isDisabled() ? "1" : "0");
				writer.write("\" locked=\"");
				writeEscaped(writer,locked ? "1" : "0");
				writer.write("\" siteCount=\"");
				writeEscaped(writer,Integer.toString(uservsyn.getSiteCount()));
				writer.write("\" groupCount=\"");
				writeEscaped(writer,Integer.toString(uservsyn.getGroupCount()));
				writer.write("\"/>\n");
			}
			catch(IOException e)
			{
				// A write failure for one user is logged and the loop goes on to the next user.
				LoggerConstants.DEFAULT_LOGGER.warn("Failed to write UserSummary to request context.", e);
			}
		}
	}
}
