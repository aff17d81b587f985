/*
 * Exposes role endpoints under /roles: OPTIONS handlers advertise allowed methods, GET and HEAD
 * list or fetch roles, POST creates, PUT replaces, DELETE removes, and /roles/{id}/users lists the
 * IDs of users holding a role. Incoming RoleResource bodies become Role objects through their
 * assemble methods and are handed to RoleService. Outgoing roles are wrapped by
 * RoleResourceFactory with self links derived from calls to this controller's own handlers. Reads,
 * deletes and user listings first pass the service's lookup result through resourceMustExist with
 * the requested ID.
 */
package com.belbeno.nexpose.nsc.api.user;

import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.system.rbac.role.Role;
import com.belbeno.nex.system.rbac.role.RoleID;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.PublicAPI;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.nexpose.roles.RoleService;
import com.belbeno.nexpose.roles.service.RoleServiceException;
import com.belbeno.nexpose.user.UserService;
import com.belbeno.spring.hateoas.resource.ReferenceResource;
import com.belbeno.spring.hateoas.resource.ReferencesResource;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.rest.controller.URLVersionedController;
import com.belbeno.spring.rest.header.SupportsFeatures;
import com.belbeno.spring.rest.header.SupportsHeader;
import com.belbeno.spring.rest.resource.Discoverable;
import com.belbeno.spring.rest.resource.assembler.RESTResourcesAssembler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.hateoas.Resources;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Role resource controller.
 */
@PublicAPI
public class RoleResourceController extends URLVersionedController<APIVersion> {

	/**
	 * Collaborators are field-injected; only the link builder factory comes through the
	 * constructor and goes to the superclass.
	 */
	@Autowired
	private RESTResourcesAssembler<Role> m_roleAssembler;

	@Autowired
	private RoleService m_roleService;

	@Autowired
	private UserService m_userService;

	@Autowired
	private RoleResourceFactory m_roleResourceFactory;

	/**
	 * Instantiates a new role resource controller.
	 *
	 * @param linkBuilderFactory
	 */
	@Autowired
	public RoleResourceController(URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory) {
		super(linkBuilderFactory);
	}

	@RequestMapping(value = "/roles", method = RequestMethod.OPTIONS)
	@Discoverable("Roles")
	@Supported(from = APIVersion.V3)
	public ResponseEntity<Void> getRolesOptions() {
		// Replies 204 with an Allow header matching the handlers mapped to /roles and a Supports
		// header listing the VIEW feature.
		return ResponseEntity.noContent()
				.allow(HttpMethod.OPTIONS, HttpMethod.GET, HttpMethod.HEAD, HttpMethod.POST)
				.header("Supports", SupportsHeader.features(SupportsFeatures.VIEW)).build();
	}

	@RequestMapping(value = "/roles", method = {RequestMethod.GET, RequestMethod.HEAD})
	@Supported(from = APIVersion.V3)
	public Resources<RoleResource> getRoles() {
		// Passes all roles, the factory, a per-role self link pointing at getRole, an ordering by
		// role ID and a self link for the collection itself.
		return m_roleAssembler.toResource(m_roleService.getRoles(), m_roleResourceFactory,
				role -> self(linkThat(invokes(RoleResourceController.class).getRole(role.getID()))),
				Comparator.comparing(RoleResource::getID),
				self(linkThat(invokes(RoleResourceController.class).getRoles())));
	}

	@RequestMapping(value = "/roles/{id}", method = RequestMethod.OPTIONS)
	@Discoverable("Role")
	@Supported(from = APIVersion.V3)
	public ResponseEntity<Void> getRoleOptions(@PathVariable("id") RoleID roleID) {
		return ResponseEntity.noContent()
				.allow(HttpMethod.OPTIONS, HttpMethod.GET, HttpMethod.HEAD, HttpMethod.PUT)
				.header("Supports", SupportsHeader.features(SupportsFeatures.VIEW)).build();
	}

	@RequestMapping(value = "/roles/{id}", method = {RequestMethod.GET, RequestMethod.HEAD})
	@Supported(from = APIVersion.V3)
	public RoleResource getRole(@PathVariable("id") RoleID roleID) {
		// The lookup result goes through resourceMustExist together with the ID before the factory
		// wraps it with a self link to this same handler.
		return m_roleResourceFactory.newInstance(resourceMustExist(roleID, m_roleService.getRole(roleID)),
				role -> self(linkThat(invokes(RoleResourceController.class).getRole(roleID))));
	}

	@RequestMapping(value = "/roles/{id}", method = RequestMethod.PUT)
	@Supported(from = APIVersion.V3)
	public ReferenceResource<RoleID> updateRole(@RequestBody RoleResource roleResource, @PathVariable("id") RoleID roleID) throws RoleServiceException {
		// The role is assembled with the path ID; RoleResource has no ID setter, so the ID can
		// only come from the path.
		m_roleService.updateRole(roleResource.assemble(roleID));
		// The reply references the path ID with a link to getRole, and its self link is derived
		// from the newRole handler with the same body.
		return new ReferenceResource<>(roleID,
				self(linkThat(invokes(RoleResourceController.class).newRole(roleResource))),
				id -> linkThat(invokes(RoleResourceController.class).getRole(id)).withRel("Role"));
	}

	@RequestMapping(value = "/roles/{id}", method = RequestMethod.DELETE)
	@Supported(from = APIVersion.V3)
	public ResponseEntity<Void> deleteRole(@PathVariable("id") RoleID roleID) {
		// The role is fetched and checked before removal, removal runs in silo scope, and
		// resourceMustBeRemoved receives the service's result to build the response.
		return resourceMustBeRemoved(roleID, m_roleService.removeRole(resourceMustExist(roleID, m_roleService.getRole(roleID)), MultiTenancyScope.SILO));
	}

	@RequestMapping(value = "/roles/{id}/users", method = RequestMethod.OPTIONS)
	@Discoverable("Users with Role")
	@Supported(from = APIVersion.V3)
	public ResponseEntity<Void> getRoleUsersOptions(@PathVariable("id") RoleID roleID) {
		return ResponseEntity.noContent()
				.allow(HttpMethod.OPTIONS, HttpMethod.GET, HttpMethod.HEAD)
				.header("Supports", SupportsHeader.features(SupportsFeatures.VIEW)).build();
	}

	@RequestMapping(value = "/roles/{id}/users", method = {RequestMethod.GET, RequestMethod.HEAD})
	@Supported(from = APIVersion.V3)
	public ReferencesResource<UserID> getRoleUsers(@PathVariable("id") RoleID roleID) {
		// The returned role is not used; the call only checks that the role exists before users
		// are listed.
		resourceMustExist(roleID, m_roleService.getRole(roleID));
		Collection<UserID> userIDs = new ArrayList<>();
		// Only user IDs are collected; the response links each to UserResourceController.getUser
		// and sorts them by their ID value.
		m_userService.getUsers(roleID).forEach(user -> userIDs.add(user.getID()));
		return new ReferencesResource<>(userIDs,
				self(linkThat(invokes(RoleResourceController.class).getRoleUsers(roleID))),
				id -> linkThat(invokes(UserResourceController.class).getUser(id)).withRel("User"),
				Comparator.comparing(UserID::getID));
	}

	@RequestMapping(value = "/roles", method = RequestMethod.POST)
	@Supported(from = APIVersion.V3)
	@ResponseStatus(HttpStatus.CREATED)
	public ReferenceResource<RoleID> newRole(@RequestBody RoleResource roleResource) throws RoleServiceException {
		// createRole returns the new role's ID, which becomes the reference, and @ResponseStatus
		// makes the reply 201 Created.
		return new ReferenceResource<>(m_roleService.createRole(roleResource.assemble()),
				self(linkThat(invokes(RoleResourceController.class).newRole(roleResource))),
				id -> linkThat(invokes(RoleResourceController.class).getRole(id)).withRel("Role"));
	}

}
