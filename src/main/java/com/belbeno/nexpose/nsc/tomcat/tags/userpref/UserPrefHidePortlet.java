/*
 * Decides whether a portlet renders hidden and whether its state should be saved, writing both
 * into page-scope variables named by the tag attributes. A one-shot session value keyed by the
 * portlet ID is checked first. Failing that, the user's stored preference for the portlet is used,
 * and failing that, the hideByDefault attribute. "0" means hidden and "1" means shown. A portletID
 * page attribute must exist before doTag runs.
 */
package com.belbeno.nexpose.nsc.tomcat.tags.userpref;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nexpose.nsc.tomcat.tags.NexTagSupport;

import java.util.Map;

public class UserPrefHidePortlet extends NexTagSupport
{
    private String m_saveStateVarName;
    private String m_hidePortletVarName;
    private boolean m_hideByDefault = false;

    public void setSaveStateVar(String name)
    {
        m_saveStateVarName = name;
    }

    public void setHidePortletVar(String name)
    {
        m_hidePortletVarName = name;
    }

    public void setHideByDefault(boolean hide)
    {
        m_hideByDefault = hide;
    }

    @Override
    public void doTag()
    {
        setup();
        // The enclosing page must set this attribute first. A missing ID raises
        // IllegalArgumentException.
        String portletID = (String) m_pageContext.getAttribute("portletID");
        if (portletID == null) {
            throw new IllegalArgumentException("PortletID was null");
        }

        boolean saveState = true;
        String hidePortlet = null;

        // The hidden state flag is a String: "0" is considered hidden state, "1" is considered shown state.

        String sessionHideState = (String)m_session.getAttribute(portletID);
        // Any non-blank session value is removed, but only "0" decides the result: it forces
        // hidden and turns saving off. A "1" is consumed and falls through to the stored
        // preference, with saving left on.
        if (sessionHideState != null && !sessionHideState.trim().isEmpty()) {
            if ("0".equals(sessionHideState)) {
                saveState = false;
                hidePortlet = "0";
            }

            // The session hide state is only read once, so remove it
            m_session.removeAttribute(portletID);
        }

        if (hidePortlet == null) {
            hidePortlet = getHidePreference(portletID);

            // Translate the default show/hide into the corresponding portal hide state
            if (hidePortlet == null) {
                // Example: with hideByDefault true and no stored preference, the result is "0"
                // (hidden).
                hidePortlet = m_hideByDefault ? "0" : "1";
            }
        }

        // The variable names come from setHidePortletVar and setSaveStateVar.
        m_pageContext.setAttribute(m_hidePortletVarName, hidePortlet);
        m_pageContext.setAttribute(m_saveStateVarName, saveState);
    }

    private String getHidePreference(String portletID)
    {
        try {
            // Any failure, such as a missing user or a repository error, is logged at debug level
            // and treated as no preference (null).
            UserID userID = m_requestUserProvider.getUser().getID();

            Map<String, String> preferences = m_userRepository.getPreferences(userID, portletID);
            return preferences.get(portletID);
        } catch (Exception e) {
            LoggerConstants.DEFAULT_LOGGER.debug("Unable to retrieve portlet preferences.", e);
        }

        return null;
    }
}
