/*
 * Bridges page tags to console tag handlers. Each tag_ method builds a new handler, gives it a
 * TagPageContext that wraps the current request and response, and calls doTag so the handler
 * writes its own output. No handler instance is reused between calls.
 */
package com.belbeno.nexpose.nsc.http.tags.handlers;

import com.belbeno.nexpose.nsc.http.tags.BaseTagHandler;
import com.belbeno.nexpose.nsc.http.tags.Tag;
import com.belbeno.nexpose.nsc.http.tags.TagException;
import com.belbeno.nexpose.nsc.http.tags.TagPageContext;
import com.belbeno.nexpose.nsc.tomcat.tags.console.ConsoleInfoTagHandler;
import com.belbeno.nexpose.nsc.tomcat.tags.console.TitleTagHandler;
import com.belbeno.nexpose.nsc.tomcat.tags.console.TwoFactorAuthenticationTagHandler;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConsoleHandler extends BaseTagHandler
{
	public void tag_twoFactorAuthenticationTagHandler(Tag xTag, HttpServletRequest request, HttpServletResponse response) throws TagException, IOException
	{
		TwoFactorAuthenticationTagHandler tag = new TwoFactorAuthenticationTagHandler();
		// Setup runs before doTag so the handler holds the page context when it renders.
		tag.setup(new TagPageContext(request, response));
		tag.doTag();
	}

	public void tag_consoleInfo(Tag xTag, HttpServletRequest request, HttpServletResponse response) throws TagException, IOException
	{
		ConsoleInfoTagHandler tag = new ConsoleInfoTagHandler();
		tag.setup(new TagPageContext(request, response));
		tag.doTag();
	}

	public void tag_title(Tag xTag, HttpServletRequest request, HttpServletResponse response) throws TagException, IOException
	{
		TitleTagHandler tag = new TitleTagHandler();
		tag.setup(new TagPageContext(request, response));
		// The title tag alone reads an attribute from the parsed Tag, passing its pageTitle
		// parameter through before rendering.
		tag.setPageTitle(xTag.getParam("pageTitle"));
		tag.doTag();
	}
}
