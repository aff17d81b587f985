/*
 * Writes the Nexpose policy form back to the settings object that LoadNexposePolicy chose. It
 * finds that object through the "psoid" attribute on the user and runs on a database connection
 * injected through ConnectionBean. It commits the change itself and always returns an empty
 * response.
 */
package com.belbeno.nexpose.policy;

import com.mcafee.epo.policy.model.PolicySettings;
import com.mcafee.epo.policy.services.PolicyObjectService;
import com.mcafee.orion.core.auth.OrionUser;
import com.mcafee.orion.core.auth.UserAware;
import com.mcafee.orion.core.db.ConnectionBean;
import com.mcafee.orion.core.servlet.ActionResponse;
import com.mcafee.orion.core.servlet.Response;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SaveNexposePolicy implements ConnectionBean, UserAware {
    private static final Logger log = Logger.getLogger(SaveNexposePolicy.class);

    private Connection connection = null;
    private PolicyObjectService policyObjectService = null;
    private OrionUser orionUser = null;

    public SaveNexposePolicy() {

    }

    public void setPolicyObjectService(PolicyObjectService policyObjectService) {
        this.policyObjectService = policyObjectService;
    }

    public Response savePolicy(HttpServletRequest request, HttpServletResponse response) throws Exception {
        OrionUser user = getUser();
        // The cast expects an Integer, and a missing attribute becomes 0.
        Integer pid = (Integer) user.getAttribute("psoid");
        int psoid = 0;
        if (pid != null) {
            psoid = pid.intValue();
        }
        // Zero or a negative id skips the whole update, yet the method still returns normally.
        if (psoid > 0) {
            PolicySettings policySettings = policyObjectService.getPolicySettingsById(connection, user, psoid, true);
            // An unrecognised or absent InstallType parameter leaves the stored install type
            // unchanged.
            String installAction = request.getParameter("InstallType");
            if ("InstallOnce".equals(installAction)) {
                policySettings.addSetting("General", "nexposeAgentInstallType", "InstallOnce");
            } else if ("InstallAlways".equals(installAction)) {
                policySettings.addSetting("General", "nexposeAgentInstallType", "InstallAlways");
            } else if ("UnInstall".equals(installAction)) {
                policySettings.addSetting("General", "nexposeAgentInstallType", "UnInstall");
            }

            // Both URL settings are overwritten on every save with whatever getParameter returned,
            // including null when the parameter is absent.
            policySettings.addSetting("General", "nexposeAgentUrlMsi64", request.getParameter("AgentUrlMsi64"));
            policySettings.addSetting("General", "nexposeAgentUrlMsi32", request.getParameter("AgentUrlMsi32"));
            policyObjectService.savePolicySettings(connection, user, policySettings, true, false);
            // The commit is made explicitly on the injected connection after saving, so the
            // changes are persisted by this method.
            connection.commit();
        }
        return ActionResponse.none();
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public void setUser(OrionUser user) {
        this.orionUser = user;
    }

    public OrionUser getUser() {
        return this.orionUser;
    }
}
