package com.belbeno.nexpose.command;

import com.mcafee.orion.core.auth.OrionUser;
import com.mcafee.orion.core.auth.UserAware;
import com.mcafee.orion.core.auth.UserLoader;
import com.mcafee.orion.core.cmd.CommandInvoker;
import com.mcafee.orion.core.cmd.CommandSpec;
import com.mcafee.orion.core.cmd.EnhancedCommandBase;
import com.mcafee.orion.core.cmd.remote.RemoteInvocationSensitive;
import com.mcafee.orion.core.config.OrionServerPropertiesService;
import com.mcafee.orion.core.ext.ExtensionInstaller;
import com.mcafee.orion.core.util.VersionUtil;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.log4j.Logger;

/**
 * Ensures a disabled, non-admin service account exists and records its ID in the server property
 * "epoNexposeUserId". Once that property holds a value, later runs create nothing.
 */
public class CreateNexposeUser extends EnhancedCommandBase implements UserAware, RemoteInvocationSensitive {

    /**
     * The commands that are required to create a user for nexpose.
     */
    private static final String ADD_USER_COMMAND_ID = "core.addUser";
    private static final String ADD_PERMISSION_SET_USER_COMMAND_ID = "core.addPermSetsForUser";

    /**
     * The properties associated with the user account to be created for nexpose.
     */
    private static final String NEXPOSE_USER_NAME = "NexposeServiceUser";
    private static final String NEXPOSE_USER_IS_DISABLED = "true";
    private static final String NEXPOSE_USER_IS_ADMIN = "false";
    private static final String NEXPOSE_USER_NOTE_PROPERTY_KEY = "nexpose.user.warning";
    private static final String NEXPOSE_USER_PERMISSION_KEY = "nexpose.user.permission";

    /**
     * The correct property indexes needed by the core.addUser command.
     */
    private static final String USER_NAME_PARAMETER = "userName";
    private static final String PASSWORD_PARAMETER = "password";
    private static final String DISABLED_PARAMETER = "disabled";
    private static final String ADMIN_PARAMETER = "admin";
    private static final String NOTE_PARAMETER = "notes";
    private static final String SUCCESS_MESSAGE_PROPERTY_KEY = "nexpose.createNexposeUser.success";
    private static final String FAILURE_MESSAGE_PROPERTY_KEY = "nexpose.createNexposeUser.failure";

    private static final String CORE_EXTENSION = "EPOCore";

    /**
     * The CommandInvoker, UserLoader, CommandSpec and ExtensionInstaller
     */
    private CommandInvoker m_commandInvoker;
    private UserLoader m_userLoader;
    private CommandSpec m_commandSpec;
    private ExtensionInstaller m_extensionInstaller;

    /**
     * Overriding the create Spec function found in AbstractCommand
     * @return <code>CommandSpec</code>
     */
    @Override
    protected CommandSpec createSpec() {
	return m_commandSpec;
    }

    /**
     * Method to set orion user object
     *
     * @param orionUser
     */

    @Override
    public void setUser(OrionUser orionUser) {
	this.m_orionUser = orionUser;
    }

    /**
     * This command may not be invoked remotely.
     *
     * @return <code>boolean</code>
     */

    @Override
    public boolean isRemoteInvocationAllowed() {
	// Only local invocation is permitted for this account-creating command.
	return false;
    }

    public void setExtensionInstaller(ExtensionInstaller extensionInstaller) {
	m_extensionInstaller = extensionInstaller;
    }

    /**
     * All audit events should be performed by the CommandInvoker, aside from providing the message before the command. Therefore, each command will need to provide a status message after the command
     * has been invoked.
     *
     * @return String
     */
    @Override
    public String getStatusMessage() {

	if (m_success) {
	    return getResource().formatString(SUCCESS_MESSAGE_PROPERTY_KEY, getLocale(), new Object[0]);
	} else {
	    return getResource().formatString(FAILURE_MESSAGE_PROPERTY_KEY, getLocale(), new Object[0]);
	}
    }
    
    @Override
    public Object invoke() {

	try {
	    // From core version 5.3 on, the default-tenant system user and tenant-aware lookups are
	    // used. The same flag picks the lookup method at each step below.
	    boolean is53VersionOrHigher = VersionUtil.isAtLeast(
	            m_extensionInstaller.getExtension(m_orionUser, CORE_EXTENSION).getVersion(), "5.3");

	    OrionUser sysUser = null;
	    if (is53VersionOrHigher) {
		sysUser = m_userLoader.getDefaultTenantSystemUser();
	    } else {
		sysUser = m_userLoader.getSystemUser();
	    }
	    String id = m_serverPropertiesService.getProperty(sysUser, "epoNexposeUserId");
	    // Both an absent and an empty property value trigger creating or adopting the account.
	    if ((id == null) || (id.isEmpty())) {
		if (LOGGER.isDebugEnabled()) {
		    LOGGER.debug("Adding Nexpose user");
		}

		OrionUser nexposeUser = null;
		if (is53VersionOrHigher) {
		    nexposeUser = m_userLoader.getTenantUserByName(sysUser, NEXPOSE_USER_NAME, false);
		} else {
		    nexposeUser = m_userLoader.getByName(sysUser, NEXPOSE_USER_NAME, false);
		}
		if (nexposeUser != null) {
		    // An existing account is adopted only if it has no roles. Otherwise the property stays
		    // unset and the command reports failure.
		    if (nexposeUser.getRoles().isEmpty()) {
			m_serverPropertiesService.setProperty(sysUser, "epoNexposeUserId",
			        String.valueOf(nexposeUser.getId()));
			m_success = true;
		    }
		} else {
		    Map parameters = new HashMap();
		    parameters.put(USER_NAME_PARAMETER, NEXPOSE_USER_NAME);
		    // This is a 32-character password drawn with SecureRandom. It is neither stored nor
		    // returned here, and the account is created disabled.
		    parameters.put(PASSWORD_PARAMETER, RandomStringUtils.random(32, 0, 0, false, false, null, new SecureRandom()));
		    parameters.put(DISABLED_PARAMETER, NEXPOSE_USER_IS_DISABLED);
		    parameters.put(ADMIN_PARAMETER, NEXPOSE_USER_IS_ADMIN);
		    parameters.put(NOTE_PARAMETER, getResource().formatString(NEXPOSE_USER_NOTE_PROPERTY_KEY, getLocale(), new Object[0]));
		    m_success = (Boolean) m_commandInvoker.invoke(ADD_USER_COMMAND_ID, parameters, sysUser);

		    if (m_success && LOGGER.isDebugEnabled()) {
			LOGGER.debug("Added nexpose user");
		    }

		    parameters.clear();
		    parameters.put(USER_NAME_PARAMETER, NEXPOSE_USER_NAME);
		    parameters.put("permSetName", getResource().formatString(NEXPOSE_USER_PERMISSION_KEY, getLocale(), new Object[0]));
		    // This overwrites the add-user result, so from here m_success reflects the permission
		    // step unless the lookup below sets it true.
		    m_success = (Boolean) m_commandInvoker.invoke(ADD_PERMISSION_SET_USER_COMMAND_ID, parameters, sysUser);

		    if (m_success && LOGGER.isDebugEnabled()) {
			LOGGER.debug("applied permission set to nexpose user");
		    }

		    OrionUser nexposeUserId = null;

		    if (is53VersionOrHigher) {
			// The account is looked up again after creation because only the stored account
			// carries the ID to be recorded.
			nexposeUserId = m_userLoader.getTenantUserByName(sysUser, NEXPOSE_USER_NAME, false);
		    } else {
			nexposeUserId = m_userLoader.getByName(sysUser, NEXPOSE_USER_NAME, false);
		    }
		    if ((nexposeUserId != null) && (nexposeUserId.getRoles().isEmpty())) {
			m_serverPropertiesService.setProperty(sysUser, "epoNexposeUserId",
			        String.valueOf(nexposeUserId.getId()));
			m_success = true;
		    }
		}
	    } else {
		m_success = true;
		if (LOGGER.isDebugEnabled()) {
		    LOGGER.debug("Nexpose user already exists");
		}
	    }
	} catch (Exception exception) {
	    // Any exception, including a failed Boolean cast of a command result, ends with failure
	    // reported.
	    LOGGER.error(exception, exception);
	    m_success = false;
	}

	return m_success;
    }

    /**
     * The command spec will be set with the help of Spring, this setter method must be provided.
     *
     * @param commandSpec
     */
    public void setCommandSpec(CommandSpec commandSpec) {

	m_commandSpec = commandSpec;
    }

    /**
     * The command invoker will be set with the help of Spring, this setter method must be provided.
     *
     * @param commandInvoker
     */
    public void setCommandInvoker(CommandInvoker commandInvoker) {
	m_commandInvoker = commandInvoker;
    }

    /**
     * The user loader will be set with the help of Spring, user loader object is needed to retrieve several system users, this setter method must be provided.
     *
     * @param userLoader
     */
    public void setUserLoader(UserLoader userLoader) {
	m_userLoader = userLoader;
    }

    /**
     * Set the OrionServerPropertiesService is from application context.
     *
     * @param serverPropertiesService
     */
    public void setServerPropertiesService(OrionServerPropertiesService serverPropertiesService) {
	m_serverPropertiesService = serverPropertiesService;
    }

    /**
     * OrionServerPropertiesService
     */
    private OrionServerPropertiesService m_serverPropertiesService = null;

    /**
     * Boolean to determine whether command was successful or not
     */
    private boolean m_success = false;

    /**
     * The Orion User
     */
    private OrionUser m_orionUser;

    /**
     * Logger
     */
    private static final Logger LOGGER = Logger.getLogger(CreateNexposeUser.class);
}
