/*
 * Prepares the Nexpose policy edit page by copying settings from the first policy settings object
 * onto the request. It also stores that settings object's id on the user under "psoid", where
 * SaveNexposePolicy later reads it back. Every path forwards to the same JSP, so the page must
 * cope with missing attributes.
 */
package com.belbeno.nexpose.policy;

import com.mcafee.epo.policy.model.PolicyObject;
import com.mcafee.epo.policy.model.PolicySettings;
import com.mcafee.orion.core.auth.OrionUser;
import com.mcafee.orion.core.auth.UserAware;
import com.mcafee.orion.core.servlet.ActionResponse;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoadNexposePolicy implements UserAware {

    private OrionUser orionUser;
    private String context;

    public ActionResponse loadPolicy(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Loading of policy values (new as well as existing)
        PolicyObject policyObject = (PolicyObject) request.getAttribute("epoPolicyObject");
        // Only the first element is used when the policy has more than one settings object.
        Collection<PolicySettings> policySettingsCollection = policyObject.getPolicySettingsList();
        PolicySettings policySettings;

        // With no settings, the page opens without "pso" and "psoid" is cleared on the
        // user.
        if (policySettingsCollection.size() > 0) {
            policySettings = policySettingsCollection.iterator().next();
            request.setAttribute("pso", policySettings);
        } else {
            // Clearing "psoid" makes a following save do nothing, because the save only acts on a
            // positive id.
            getUser().setAttribute("psoid", null);
            return ActionResponse.forward(context, "/nexposePolicyConfiguration.jsp");
        }

        getUser().setAttribute("psoid", policySettings.getId());
        // The three flags are set as an exclusive group only for the three known values. Any other
        // value, including null, leaves all three attributes unset.
        String installType = policySettings.getSetting("General", "nexposeAgentInstallType");
        if ("InstallOnce".equals(installType)) {
            request.setAttribute("InstallOnce", "true");
            request.setAttribute("InstallAlways", "false");
            request.setAttribute("UnInstall", "false");
        } else if ("InstallAlways".equals(installType)) {
            request.setAttribute("InstallOnce", "false");
            request.setAttribute("InstallAlways", "true");
            request.setAttribute("UnInstall", "false");
        } else if ("UnInstall".equals(installType)) {
            request.setAttribute("InstallOnce", "false");
            request.setAttribute("InstallAlways", "false");
            request.setAttribute("UnInstall", "true");
        }
        // The URLs are copied through as stored, even when they are null.
        request.setAttribute("agent_url_msi_64", policySettings.getSetting("General", "nexposeAgentUrlMsi64"));
        request.setAttribute("agent_url_msi_32", policySettings.getSetting("General", "nexposeAgentUrlMsi32"));
        return ActionResponse.forward(context, "/nexposePolicyConfiguration.jsp");
    }

    public void setUser(OrionUser user) {
        this.orionUser = user;
    }

    public OrionUser getUser() {
        return this.orionUser;
    }

    public void setContext(String context) {
        this.context = context;
    }

}
