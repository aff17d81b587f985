package com.belbeno.nexpose.nsc.http.tags.handlers;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.locale.ILocaleProvider;
import com.belbeno.nex.system.auth.SecurityContextHolderFacade;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.http.tags.BaseTagHandler;
import com.belbeno.nexpose.nsc.http.tags.Tag;
import com.belbeno.nexpose.nsc.http.tags.TagException;
import com.belbeno.nexpose.nsc.http.tags.TagPageContext;
import com.belbeno.nexpose.nsc.legacy.MVCAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.tomcat.tags.userpref.UserPrefAjaxSessionID;
import com.belbeno.nexpose.nsc.tomcat.tags.userpref.UserPrefAjaxUserID;
import com.belbeno.nexpose.nsc.tomcat.tags.userpref.UserPrefCSS;
import com.belbeno.nexpose.nsc.tomcat.tags.userpref.UserPrefLegacyAdminPrefs;
import com.belbeno.nexpose.nsc.tomcat.tags.userpref.UserPrefLogo;
import com.belbeno.nexpose.nsc.tomcat.tags.userpref.UserPrefNavBar;
import com.belbeno.nexpose.nsc.tomcat.tags.userpref.UserPrefShowRegistrationPage;
import com.belbeno.nexpose.nsc.tomcat.tags.userpref.UserPrefUserInfo;
import com.belbeno.nexpose.user.UserService;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONObject;

/**
 * This class implements some of the functionality and all the interface (tags)
 * for User Preferences.
 */
public class UserPrefHandler extends BaseTagHandler
{

	/**
	 * Finds the value of a particular preference for a particular user.
	 * 
	 * @param a_session
	 *            the session of the user to find the value for the preference
	 * @param a_prefName
	 *            the name of the preference whose value needs to be returned
	 * @return return the preference value in the form of a string.
	 * @throws IOException 
	 */
	protected String getUserPref (HttpSession a_session, String a_prefName) throws IOException
	{
		// The session is only checked for null. The user comes from the request user provider, not
		// from the session.
		if (a_session == null) {
			return null;
		}

		User user = NexsharedAvoidUsingMeBeanProvider.getRequestUserProvider().getUser();
		String result = null;			
		// Without a current user, or when the preference is absent from the returned map, the
		// result is null.
		if (user != null) {
			result = (String) NexsharedAvoidUsingMeBeanProvider.getUserRepository().getPreferences(user.getID(), a_prefName).get(a_prefName);
		}
		return result;
	}

	/**
	 * Writes a logo if set in user preferences.
	 * 
	 * @param a_tag
	 *            the Tag Object
	 * @param a_req
	 *            the HttpServletRequest containing request data
	 * @param a_res
	 *            the HttpServletResponse for response output
	 * @throws TagException
	 *             if a custom tag execution error occurs
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	public void tag_logo(Tag a_tag, HttpServletRequest a_req,
			HttpServletResponse a_res) throws TagException, IOException
	{
		TagPageContext context = new TagPageContext(a_req, a_res);
		UserPrefLogo tag = new UserPrefLogo();
		// Each delegating tag gets a fresh context and tag object, and setup must run before
		// doTag.
		tag.setup(context);
		tag.doTag();
	}

	/**
	 * Writes the HTML for your standard Nexpose navigation bar.
	 * @param a_tag
	 *            the Tag Object
	 * @param a_req
	 *            the HttpServletRequest containing request data
	 * @param a_res
	 *            the HttpServletResponse for response output
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	public void tag_navbar(Tag a_tag, HttpServletRequest a_req,
			HttpServletResponse a_res) throws IOException
	{
		TagPageContext context = new TagPageContext(a_req, a_res);
		UserPrefNavBar tag = new UserPrefNavBar();
		tag.setup(context);
		// The tag's highlight parameter is passed through unchanged, possibly null.
		tag.setHighlight(a_tag.getParam("highlight"));
		tag.doTag();
	}

	/**
	 * Writes a link to the CSS page
	 */
	public void tag_css(Tag a_tag, HttpServletRequest a_req,
			HttpServletResponse a_res) throws IOException
	{
		TagPageContext context = new TagPageContext(a_req, a_res);
		UserPrefCSS tag = new UserPrefCSS();
		tag.setup(context);
		tag.doTag();
	}

	/**
	 * <b>DEPRECATED</b>: This function has been moved to the 
	 * <code>com.belbeno.nexpose.nsc.tomcat.tags.userpref.UserPrefLegacyAdminPrefs</code>.
	 */
	@Deprecated
	public void tag_adminPrefs(Tag a_tag, HttpServletRequest a_req,
			HttpServletResponse a_res) throws TagException, IOException
	{
		TagPageContext context = new TagPageContext(a_req, a_res);
		UserPrefLegacyAdminPrefs tag = new UserPrefLegacyAdminPrefs();
		tag.setup(context);
		tag.doTag();
	}

	/**
	 * Delegates to 
	 * <code>com.belbeno.nexpose.nsc.tomcat.tags.userpref.UserPrefAjaxSessionID</code>.
	 */
	public void tag_ajaxSessionID(Tag a_tag, HttpServletRequest a_req,
			HttpServletResponse a_res) throws IOException
	{
		TagPageContext context = new TagPageContext(a_req, a_res);
		UserPrefAjaxSessionID tag = new UserPrefAjaxSessionID();
		tag.setup(context);
		tag.doTag();
	}

	/**
	 * Writes the news redirect preference checkbox, if news redirection is
	 * enabled, followed by the news script.
	 */
	public void tag_userNewsPref(Tag a_tag, HttpServletRequest a_req,
			HttpServletResponse a_res) throws TagException, IOException
	{
		HttpSession session = getSession(a_req);
		Writer out = a_res.getWriter();
		if (isNewsEnabled() && isNewsRedirectEnabled())
		{
			// Any value other than "0", including null when the preference was never set, leaves
			// the box checked, so redirection defaults to on.
			boolean userNewsRedirect = !"0".equals(getUserPref(session, "news.redirect"));

			out.write("<input type=\"checkbox\" id=\"userPrefRedirectNews\"");
			// The checkbox stores only "1" or "0" for this preference.
			out.write(" onchange=\"if (this.checked) setUserPreference('news.redirect', '1'); else setUserPreference('news.redirect', '0');\"");
			if (userNewsRedirect)
				out.write(" checked=\"checked\"");
			out.write("/>\n");

			// The message is looked up with a null locale.
			writeEscaped(out, getMessage("news.autoDisplayNews", (Locale) null));
			out.write("\n");
		}
		// The News script is included whether or not news is enabled.
		out.write("<script type=\"text/javascript\" src=\"/scripts/rapid7/News.js\"></script>\n");
	}

	/**
	 * Delegates to
	 * <code>com.belbeno.nexpose.nsc.tomcat.tags.userpref.UserPrefAjaxUserID</code>.
	 */
	public void tag_ajaxUserID(Tag a_tag, HttpServletRequest a_req, HttpServletResponse a_res) throws TagException, IOException
	{
		TagPageContext context = new TagPageContext(a_req, a_res);
		UserPrefAjaxUserID tag = new UserPrefAjaxUserID();
		tag.setup(context);
		tag.doTag();
	}

	/**
	 * Delegates to
	 * <code>com.belbeno.nexpose.nsc.tomcat.tags.userpref.UserPrefShowRegistrationPage</code>.
	 */
	public void tag_showRegistrationPage(Tag a_tag, HttpServletRequest a_req, HttpServletResponse a_res) throws TagException, IOException
	{
		TagPageContext context = new TagPageContext(a_req, a_res);
		UserPrefShowRegistrationPage tag = new UserPrefShowRegistrationPage();
		tag.setup(context);
		tag.doTag();
	}

	/**
	 * Writes a script fragment initializing the localized resources for the
	 * user's locale.
	 */
	public void tag_i18n(Tag a_tag, HttpServletRequest a_req, HttpServletResponse a_res) throws TagException, IOException
	{
		// The default locale remains in use when the user is not authenticated, when no user
		// service is available, or when the lookup throws.
		Locale currentLocale = ILocaleProvider.DEFAULT_LOCALE;

		Writer out = a_res.getWriter();
		if (SecurityContextHolderFacade.isAuthenticated()) 
		{
			try
			{
				UserService userService = NexsharedAvoidUsingMeBeanProvider.getUserService();
				if (userService != null) 
				{
					currentLocale = userService.getUserLocale();
				}
			} 
			catch(Throwable t) 
			{
				LoggerConstants.DEFAULT_LOGGER.debug("Unable to load the user's locale for initializing localized resources", t);
			}
		}
		JSONObject i18nResources = null;
		try 
		{
			// A load failure leaves the resources null. They are then written as a JavaScript
			// null, so the page still gets the i18n object.
			i18nResources = MVCAvoidUsingMeBeanProvider.getLocalizedResourceLoader().load(currentLocale);
		} 
		catch (Throwable t) 
		{
			LoggerConstants.DEFAULT_LOGGER.error(
					"Encountered an error loading JSON resource files in locale {}.", 
					currentLocale.toLanguageTag(), 
					t);
		}
		
		// Write the initializer script fragment
		out.write("<script type=\"text/javascript\">\n");
		// The page must already define document.nxp. Assigning i18n replaces any earlier contents.
		out.write("document.nxp.i18n = {};\n");
		// The locale is written as a BCP 47 language tag, for example "en-US".
		out.write("document.nxp.i18n.currentLocale = '" + currentLocale.toLanguageTag() + "';\n");
		// The JSONObject's string form is inserted directly into the script as an object literal.
		out.write("document.nxp.i18n.i18nResources = " + (i18nResources != null ? i18nResources : "null") + ";\n");
		out.write("</script>\n");
	}
	/**
	 * Writes user information to a JavaScript fragment
	 * @param a_tag
	 *            the Tag Object
	 * @param a_req
	 *            the HttpServletRequest containing request data
	 * @param a_res
	 *            the HttpServletResponse for response output
	 */
	public void tag_userInfo(Tag a_tag, HttpServletRequest a_req,
			HttpServletResponse a_res)
	{
		TagPageContext context = new TagPageContext(a_req, a_res);
		UserPrefUserInfo tag = new UserPrefUserInfo();
		tag.setup(context);
		tag.doTag();
	}

	/**
	 * The OEM configuration is read on every call, so changes to it take effect on the next tag.
	 */
	private boolean isNewsEnabled() 
	{ 
		return NSC.getOEMConfig().isNewsEnabled(); 
	}

	private boolean isNewsRedirectEnabled() 
	{ 
		return NSC.getOEMConfig().isNewsRedirectEnabled(); 
	}
}
