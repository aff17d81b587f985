/*
 * Removes the stored Nexpose user id from the server properties and reports whether that worked.
 * Before invoke runs, the framework must inject the extension installer, the current user, the
 * user loader and the properties service. invoke picks a system user based on the core extension's
 * version, deletes the property if it holds a value, and records the outcome in a flag.
 * getStatusMessage reads that flag, so it only reflects a real outcome after invoke has run.
 */
package com.belbeno.nexpose.command;

import com.mcafee.orion.core.auth.OrionUser;
import com.mcafee.orion.core.auth.UserAware;
import com.mcafee.orion.core.auth.UserLoader;
import com.mcafee.orion.core.cmd.CommandSpec;
import com.mcafee.orion.core.cmd.EnhancedCommandBase;
import com.mcafee.orion.core.cmd.remote.RemoteInvocationSensitive;
import com.mcafee.orion.core.config.OrionServerPropertiesService;
import com.mcafee.orion.core.ext.ExtensionInstaller;
import com.mcafee.orion.core.util.VersionUtil;

import org.apache.log4j.Logger;

public class RemoveNexposeProperty extends EnhancedCommandBase implements UserAware, RemoteInvocationSensitive {

    private static final String SUCCESS_MESSAGE_PROPERTY_KEY = "nexpose.createNexposeUser.success";
    private static final String FAILURE_MESSAGE_PROPERTY_KEY = "nexpose.createNexposeUser.failure";
    private static final String CORE_EXTENSION = "EPOCore";

    @Override
    public void setUser(OrionUser m_orionUser) {
        this.m_orionUser = m_orionUser;
    }

    @Override
    public void setExtensionInstaller(ExtensionInstaller m_extensionInstaller) {
        this.m_extensionInstaller = m_extensionInstaller;
    }

    private OrionServerPropertiesService m_serverPropertiesService = null;

    /**
     * Outcome of the last invoke call; it stays false until invoke sets it.
     */
    private boolean m_success = false;
    private OrionUser m_orionUser;
    private ExtensionInstaller m_extensionInstaller;
    private static final Logger LOGGER = Logger.getLogger(RemoveNexposeProperty.class);

    /**
     * Returns whatever spec was injected through setCommandSpec, so it is null unless that setter
     * ran first.
     */
    protected CommandSpec createSpec() {
        return m_commandSpec;
    }

    /**
     * Returning false keeps this command from being invoked remotely.
     */
    public boolean isRemoteInvocationAllowed() {
        return false;
    }

    @Override
    public String getStatusMessage() {
        return (m_success == true) ? getResource().formatString(SUCCESS_MESSAGE_PROPERTY_KEY, getLocale()) : getResource().formatString(FAILURE_MESSAGE_PROPERTY_KEY, getLocale());
    }

    @Override
    public Object invoke() {
        try {
            // The version check needs the core extension's version as seen by the injected user.
            // That version decides which system-user lookup is used next.
            boolean isVersionAtLeast53 = VersionUtil.isAtLeast(m_extensionInstaller.getExtension(m_orionUser, CORE_EXTENSION).getVersion(), "5.3");
            OrionUser systemUser = null;
            if(isVersionAtLeast53) {
                //Get system user of default tenant.
                systemUser=m_userLoader.getDefaultTenantSystemUser();
            } else {
                //Fall back to the plain system user on older versions.
                systemUser=m_userLoader.getSystemUser();
            }

            // The property is read and removed as the chosen system user, not as the calling user.
            String nexposeUserId = m_serverPropertiesService.getProperty(systemUser, "epoNexposeUserId");
            if (nexposeUserId != null && !nexposeUserId.isEmpty()) {
                // The command's result is the result of the removal call itself.
                m_success = m_serverPropertiesService.removeProperty(systemUser, "epoNexposeUserId");
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Removed Nexpose user property.");
                }
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("No Nexpose user property found.");
                }
                // A missing, null or empty property counts as success, so running the command
                // twice still reports success.
                m_success = true;
            }
        } catch (Exception exception) {
            // Any failure is logged and reported as false rather than thrown to the caller.
            LOGGER.error(exception, exception);
            m_success = false;
        }
        return m_success;
    }

    public void setCommandSpec(CommandSpec spec) {
        m_commandSpec = spec;
    }

    private CommandSpec m_commandSpec;

    private UserLoader m_userLoader;

    public void setUserLoader(UserLoader userLoader) {
        m_userLoader = userLoader;
    }

    public void setServerPropertiesService(OrionServerPropertiesService serverPropertiesService) {
        m_serverPropertiesService = serverPropertiesService;
    }
}
