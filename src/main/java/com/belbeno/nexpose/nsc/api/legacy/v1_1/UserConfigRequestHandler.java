/*
 * Returns the settings of one user, named by the id attribute the parent handler parses.
 * handleRequest finds that user in the current silo and picks the silo access config for this
 * silo. It then passes the user and that config to handleNexposeUser, which writes one UserConfig
 * element. A user missing from the silo, or with no access to it, becomes an error response
 * through reportException.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.system.auth.AuthenticatorRepository;
import com.belbeno.nex.system.silo.SiloAccessConfig;
import com.belbeno.nex.system.user.AppUser;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.user.UserService;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UserConfigRequestHandler extends UserRequestHandler
{
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	throws SAXException
	{
		if(!"UserConfigRequest".equals(qName))
		{
			throw new SAXException("Expected UserConfigRequest, received " + qName + '.');
		}
		// Only a UserConfigRequest root reaches the parent, which sets m_userID from the id
		// attribute.
		super.startElement(uri, localName, qName, attributes);
	}

	@Override
	protected String getRequestType()
	{
		return "UserConfig";
	}

	@Override
	protected void handleRequest(final HttpServletRequest req, final HttpServletResponse resp)
	throws IOException
	{
		Writer writer = resp.getWriter();

		try
		{
			writer.write("<UserConfigResponse success=\"1\">\n");
			UserService userService = NexsharedAvoidUsingMeBeanProvider.getUserService();
			SiloID siloID = NexsharedAvoidUsingMeBeanProvider.getSiloIDProvider().getID();
			// When the request had no id attribute, the lookup uses -1, the default from the
			// parent handler.
			AppUser appUser = userService.getSiloUser(new UserID(m_userID));
			List<SiloAccessConfig> siloAccessConfigs = userService.getSiloAccessConfigs(appUser);

			SiloAccessConfig siloAccessConfig = null;
			// The first config whose silo matches the current silo wins; configs for other silos
			// are ignored because the role is silo-specific.
			for (SiloAccessConfig config : siloAccessConfigs)
			{
				if (config.getSiloID().equals(siloID))
				{
					siloAccessConfig = config;
					break;
				}
			}

			// A user without a config for this silo is treated the same as an unknown user, so
			// both give the same "does not exist" error.
			if (appUser == null || siloAccessConfig == null)
			{
				throw new IllegalArgumentException("The userId specified does not exist: " + m_userID);
			}

			// The user is fetched again through getUser, and it is this object, not the silo
			// lookup result, that supplies the written fields.
			AppUser user = userService.getUser(new UserID(Integer.valueOf(m_userID)));
			handleNexposeUser(writer, user, siloAccessConfig);
			writer.write("</UserConfigResponse>\n");
		}
		catch(Throwable e)
		{
			// Every failure, including the missing-user case, is sent back as an error response
			// rather than thrown out of the handler.
			reportException(resp, "UserConfigResponse", e);
		}
	}

	public void handleNexposeUser(Writer writer, AppUser nexposeUser, SiloAccessConfig siloAccessConfig)
	{
		AuthenticatorRepository authenticatorRepository = NexsharedAvoidUsingMeBeanProvider.getAuthenticatorRepository();
		try
		{
			writer.write("<UserConfig id=\"");
			writeEscaped(writer, Integer.toString((Integer) nexposeUser.getID().getID()));
			writer.write("\" role-name=\"");
			// The role comes from the silo access config, so it is the user's role in the current
			// silo only.
			writeEscaped(writer, (String) siloAccessConfig.getRoleName().getID());
			writer.write("\" authsrcid=\"");
			// The authentication source ID is found by looking up the user's authenticator by its
			// name, so this needs an authenticator registered under that name.
			writeEscaped(writer,Integer.toString((Integer) authenticatorRepository.getAuthenticator(nexposeUser.getAuthName()).getID().getID()));
			writer.write("\" name=\"");
			writeEscaped(writer,nexposeUser.getLoginName());
			writer.write("\" fullname=\"");
			writeEscaped(writer,nexposeUser.getFullName());
			writer.write("\" email=\"");
			writeEscaped(writer,nexposeUser.getEmail());
			writer.write("\" enabled=\"");
			// The enabled flag is the inverse of isDisabled: a disabled user gets "0", an active
			// one "1".
			writer.write(nexposeUser.isDisabled() ? "0\"/>\n" : "1\"/>\n");
		}
		catch (IOException e)
		{
			// Write errors are only logged, so the caller still writes the closing response
			// element.
			LoggerConstants.DEFAULT_LOGGER.warn("Failed to write UserConfig to request context.", e);
		}
	}

}
