/*
 * Writes a stylesheet link for the user's theme. The default theme type is used when the request
 * is unauthenticated, when no request user provider exists, or when it returns no user. If a
 * static file location is configured, it is prefixed to the theme's file path. A
 * UserServiceException from the theme lookup is rethrown as an IOException, so doTag keeps its
 * declared signature.
 */
package com.belbeno.nexpose.nsc.tomcat.tags.userpref;

import com.belbeno.nex.system.auth.SecurityContextHolderFacade;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.admin.ThemeType;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.tomcat.tags.NexTagSupport;
import com.belbeno.nexpose.tenant.UserServiceException;
import com.belbeno.nexpose.user.UserService;

import java.io.IOException;

public class UserPrefCSS extends NexTagSupport
{
    /**
     * The single %s receives the final href built in createCssThemeLink.
     */
    private static final String m_cssLink =
          "<link rel=\"stylesheet\" title=\"css\" type=\"text/css\" href=\"%s\" media=\"all\"/>";

    @Override
    public void doTag() throws IOException
    {
        setup();
        try {
            m_writer.write(getStyleSheetTag());
        }
        catch (UserServiceException e) {
            throw new IOException(e);
        }
    }

    private String getStyleSheetTag() throws UserServiceException
    {
        StringBuilder tag = new StringBuilder(512);
        // The leading newline and indent put the link on its own line in the page output.
        tag.append("\n   ");
        tag.append(createCssThemeLink());
        return tag.toString();
    }

    private String createCssThemeLink() throws UserServiceException
    {
        ThemeType userTheme = getCssTheme();
        String finalFilePath = userTheme.getFilePath();

        if (NSC.getStaticFileLocationPath() != null) {// static file location was set
            final String staticFileBaseURL = NSC.getStaticFileLocationPath();
            // Plain concatenation adds no separator: base "B" and theme path "/t.css" give
            // "B/t.css".
            finalFilePath = staticFileBaseURL + userTheme.getFilePath();
        }

        return String.format(m_cssLink, finalFilePath);
    }

    private ThemeType getCssTheme() throws UserServiceException
    {
        IRequestUserProvider requestUserProvider =
              NexsharedAvoidUsingMeBeanProvider.getRequestUserProvider();

        ThemeType theme = UserService.DEFAULT_THEME_TYPE;

        // If either check fails, or the provider returns no user, DEFAULT_THEME_TYPE is kept.
        if (SecurityContextHolderFacade.isAuthenticated() && requestUserProvider != null) {
            User user = requestUserProvider.getUser();
            if (user != null) {
                // The theme is looked up by user ID. A UserServiceException propagates up to
                // doTag.
                theme = NexsharedAvoidUsingMeBeanProvider.getUserService().getUserThemeType(user.getID());
            }
        }

        return theme;
    }
}
