package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.controller;

import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.system.auth.AuthenticationSource;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.aop.RequiresPrivilege;
import com.belbeno.nex.system.rbac.role.BuiltInRole;
import com.belbeno.nex.system.rbac.role.Role;
import com.belbeno.nex.system.user.AppUser;
import com.belbeno.nexpose.auth.AuthenticatorService;
import com.belbeno.nexpose.nsc.api.legacy.v2.LinkBuilder;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.assembler.MultitenantUserResourceAssembler;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.MultitenantUserResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.PageResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.PageResourceFactory;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.RoleResource;
import com.belbeno.nexpose.nsc.controller.MultitenantUserErrorHandler;
import com.belbeno.nexpose.roles.RoleService;
import com.belbeno.nexpose.roles.service.RoleServiceException;
import com.belbeno.nexpose.tenant.UserServiceException;
import com.belbeno.nexpose.user.UserService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.data.domain.PageRequest;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Spring controller for managing multitenant users.
 */
@ApiEndpointController
public class MultitenantUserResourceController extends Api20Controller {

    private AuthenticatorService m_authenticatorService;
    private RoleService m_roleService;
    private UserService m_multitenantUserService;
    private MultitenantUserResourceAssembler m_multitenantUserResourceAssembler;
    private MultitenantUserErrorHandler m_multitenantUserErrorHandler;

    //<------------------------------------------------------------------------------------------------->
    //                                  Public Spring API
    //<------------------------------------------------------------------------------------------------->

    /**
     * Setter method of the AuthenticatorService.
     * @param authenticatorService Service for managing user authentication.
     */
    public void setAuthenticatorService(final AuthenticatorService authenticatorService) {
        m_authenticatorService = Objects.requireNonNull(authenticatorService,
                "The auth service parameter cannot be null");
    }

    /**
     * Setter method for the user role service.
     * @param roleService role service.
     */
    public void setRoleService(final RoleService roleService) {
        m_roleService  = Objects.requireNonNull(roleService,
                "The role service parameter cannot be null");
    }

    /**
     * Setter method for the user service.
     * @param userService user service.
     */
    public void setUserService(final UserService userService) {
        m_multitenantUserService = Objects.requireNonNull(userService,
                "The user service cannot be null");
    }

    /**
     * Setter method for error handler for multi-tenant user operation.
     * @param errorHandler multi-tenant user error handler.
     */
    public void setMultitenantUserErrorHandler(final MultitenantUserErrorHandler errorHandler) {
        m_multitenantUserErrorHandler = Objects.requireNonNull(errorHandler,
                "The multitenant user error handler parameter cannot be null");
    }

    /**
     * Setter method for multi-tenant user resource assembler.
     * @param multitenantUserResourceAssembler multi-tenant user resource assembler.
     */
    public void setMultitenantUserResourceAssembler(final MultitenantUserResourceAssembler
            multitenantUserResourceAssembler) {

        m_multitenantUserResourceAssembler = Objects.requireNonNull(multitenantUserResourceAssembler,
                "The multitenant user resource Assembler parameter cannot be null");
    }

    /**
     * Endpoint for Listing users.
     * @param page page.
     * @param perPage number of item per page.
     * @return by paged user resource.
     */
    @RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD}, value = "/silos/users")
    @ResponseBody
    public PageResource<MultitenantUserResource> listMultitenantUsers(
            @RequestParam(value = "page", required = false, defaultValue = "1") final int page,
            @RequestParam(value = "per_page", required = false, defaultValue = "500") final int perPage,
            final HttpServletRequest request) {

        final List<MultitenantUserResource> fullList = new ArrayList<>();
        for (final AppUser user : m_multitenantUserService.getAllUsers()) {
            fullList.add(m_multitenantUserResourceAssembler.toResource(user));
        }

        return PageResourceFactory.createPageResource(LinkBuilder.buildRequestedURL(request),
                new PageRequest(0, Integer.MAX_VALUE), fullList.size(), fullList);
    }

    /**
     * Endpoint for creating multi-tenant user.
     * @param userInfoResource multi-tenant user to be created.
     * @return location of created user.
     * @throws UserServiceException thrown if creation failed due to business logic.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/silos/users")
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public String createMultitenantUser(@RequestBody final MultitenantUserResource userInfoResource,
                                        final HttpServletRequest request) throws UserServiceException {

        final Pair userSiloAccessConfigPair =
                m_multitenantUserResourceAssembler.toUser(userInfoResource);

        final UserID userID = m_multitenantUserService.createUser((AppUser) userSiloAccessConfigPair.getA(),
                userInfoResource.getPassword(), (List) userSiloAccessConfigPair.getB());

        final Map<String,Object> variables = new HashMap<>(1);
        variables.put("user_id", String.valueOf(userID.getID()));

        return LinkBuilder.buildURL(getClass(), "getUser", variables, request);
    }

    /**
     * Endpoint to get user info.
     * @param userId user id
     * @return user info resource.
     * @throws UserServiceException thrown if user not found.
     */
    @RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD}, value = "/silos/users/{user_id}")
    @ResponseBody
    public MultitenantUserResource getUser(@PathVariable("user_id") final Integer userId,
                                           final HttpServletRequest request) throws UserServiceException {
        final UserID userID = new UserID(userId);
        final AppUser user = m_multitenantUserService.getUser(userID);

        if (user == null) {
            throw new UserServiceException("No user with id " + userID + " exists");
        }

        final List siloAccessConfigs = m_multitenantUserService.getSiloAccessConfigs(user);

        final MultitenantUserResource userInfo = m_multitenantUserResourceAssembler.toResource(user);
        userInfo.setSiloAccesses(m_multitenantUserResourceAssembler.toResource(user, siloAccessConfigs));

        return userInfo;
    }

    /**
     * Endpoint for updating user info.
     * @param userInfo user info.
     * @return location of updated user.
     * @throws UserServiceException thrown when business validation is failed.
     */
    @RequestMapping(method = RequestMethod.PUT, value = "/silos/users")
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public String updateUser(@RequestBody final MultitenantUserResource userInfo,
                                        final HttpServletRequest request) throws UserServiceException {

        final Pair userSiloAccessConfigPair =
                m_multitenantUserResourceAssembler.toUser(userInfo);

        m_multitenantUserService.updateUser((AppUser) userSiloAccessConfigPair.getA(),
                userInfo.getPassword(), (List) userSiloAccessConfigPair.getB());

        final Map<String,Object> variables = new HashMap<>(1);
        variables.put("user_id", String.valueOf(userInfo.getUserID()));

        return LinkBuilder.buildURL(getClass(), "getUser", variables, request);
    }

    /**
     * Endpoint for getting authenticator sources.
     * @return authenticator sources.
     */
    @RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD}, value = "/authenticator_sources")
    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public Collection<AuthenticationSource> getAuthenticatorSources() {
        final Collection<AuthenticationSource> authSources = new ArrayList<>();
        for (final AuthenticationSource authenticator : m_authenticatorService.getAuthenticators()) {
            authSources.add(authenticator);
        }

        return authSources;
    }

    /**
     * Returns a list of all the available user roles.
     * @return roles
     */
    @RequestMapping(method = { RequestMethod.GET, RequestMethod.HEAD }, value = "/role")
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public Map<SiloID, Collection<RoleResource>> getRoles() throws RoleServiceException {

        final Map<SiloID, Set<Role>> allSilosRoleMap = m_roleService.getAllRoles();
        final Map<SiloID, Collection<RoleResource>> allSilosResourceRoleMap = new HashMap<>();

        for (final Map.Entry<SiloID, Set<Role>> siloRoleEntry : allSilosRoleMap.entrySet()) {

            final Collection<RoleResource> resources = new ArrayList<>();
            final Set<Role> roles = siloRoleEntry.getValue();

            for (final Role role : roles) {
                if (!isFilteredRole(role)) {
                    final RoleResource resource = new RoleResource(role.getRoleName(), role.getFullName());
                    resources.add(resource);
                }
            }
            allSilosResourceRoleMap.put(siloRoleEntry.getKey(), resources);
        }
        return allSilosResourceRoleMap;
    }


    /**
     * The endpoint for deleting a user.
     * @param userId user id.
     * @throws UserServiceException thrown when business logic validation failed.
     */
    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(method = RequestMethod.DELETE, value = "/silos/users/{user_id}")
    public void deleteUser(@PathVariable("user_id") final Integer userId) throws UserServiceException {
        m_multitenantUserService.removeUser(new UserID(userId));
        LoggerConstants.DEFAULT_LOGGER.debug("Deleting user: " + userId);
    }

    /**
     * The handler for user service.
     * @param exception user service exception.
     * @param request http request.
     * @param response http response.
     * @param locale locale of the http request.
     * @throws IOException thrown by the http response.
     */
    @ExceptionHandler(value = UserServiceException.class)
    public void handleUserServiceException(final UserServiceException exception,
                                           final HttpServletRequest request,
                                           final HttpServletResponse response,
                                           final Locale locale) throws IOException {
        m_multitenantUserErrorHandler.handle(exception, request, response, locale);
    }

    //<------------------------------------------------------------------------------------------------->
    //                                  Private Methods
    //<------------------------------------------------------------------------------------------------->

    /**
     * Determines whether a role should be displayed to the user.
     * @param role role to filter.
     * @return a flag to indicate whether the provided role is filtered(excluded from user view) or not.
     */
    private boolean isFilteredRole(final Role role) {
        if (!role.getEnabled()) {
            return true;
        } else if (role.isUserDefinedCustom() || role.getRoleName().equals(BuiltInRole.CUSTOM_ROLE_NAME)) {
            return true;
        } else if (role.getRoleName().equals(BuiltInRole.CI_ONLY_ROLE_NAME)) {
            return true;
        }
        return false;
    }

}
