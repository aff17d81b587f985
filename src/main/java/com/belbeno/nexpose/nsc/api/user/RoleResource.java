/*
 * Represents a role in the REST API in two directions. For output, the getters read the wrapped
 * Role: the name is wrapped in a RoleNameResource, the full name and description are localized,
 * and privileges are collected from the role's global, site and asset-group sets. For input, the
 * setters fill private fields that assemble turns into a new silo-scoped, enabled Role, and
 * assemble(RoleID) adds the identifier for updates. Getters and setters share no fields, so values
 * set here are never echoed back by the getters.
 */
package com.belbeno.nexpose.nsc.api.user;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.auth.SecurityContextHolderFacade;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.Privileges;
import com.belbeno.nex.system.rbac.role.BuiltInRole;
import com.belbeno.nex.system.rbac.role.Role;
import com.belbeno.nex.system.rbac.role.RoleID;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;
import com.belbeno.spring.hateoas.resource.IAssembler;
import com.belbeno.spring.hateoas.resource.IIdentifiableAssembler;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.mvc.locale.LocalizedMessage;
import com.belbeno.spring.rest.json.ReadOnly;
import com.belbeno.validation.Validation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * Role resource.
 */
public class RoleResource extends APIIdentifiableResource<Role, RoleID> implements IAssembler<Role>, IIdentifiableAssembler<Role, RoleID> {

	/**
	 * Input-only fields filled by the setters and read by assemble; no getter reads them.
	 */
	private RoleNameResource m_name;

	private String m_fullName;

	private String m_description;

	private Collection<PrivilegeResource> m_privileges;

	/**
	 * No-args constructor.
	 */
	public RoleResource() {
	}

	/**
	 * @param object
	 * @param identifiableResourceBuilder
	 * @param linkBuilderFactory
	 */
	public RoleResource(Role object, ISelfLinkBuilder<Role> identifiableResourceBuilder, URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory) {
		super(object, identifiableResourceBuilder, linkBuilderFactory);
	}

	@Override
	@JsonProperty("id")
	@JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
	@ReadOnly
	@Supported(from = APIVersion.V3)
	public RoleID getID() {
		return m_object.getID();
	}

	@JsonProperty("name")
	@JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
	@JsonUnwrapped
	@Supported(from = APIVersion.V3)
	public RoleNameResource getName() {
		// With @JsonUnwrapped, the wrapper's "name" property lands directly in this object's JSON
		// instead of in a nested object.
		return new RoleNameResource(m_object.getRoleName());
	}

	/**
	 * @param name
	 * @return the resource.
	 */
	public RoleResource setName(RoleNameResource name) {
		m_name = name;
		return this;
	}

	@JsonProperty("fullName")
	@JsonView({APIViews.DetailsView.class})
	@Supported(from = APIVersion.V3)
	public LocalizedMessage getFullName() {
		// The message key appends the role name to permissions.role., and the role's stored full
		// name is passed as the second argument to localize.
		return localize("permissions.role." + m_object.getRoleName(), m_object.getFullName());
	}

	/**
	 * @param fullName
	 * @return the resource.
	 */
	public RoleResource setFullName(String fullName) {
		m_fullName = fullName;
		return this;
	}

	@JsonProperty("description")
	@JsonView({APIViews.DetailsView.class})
	@Supported(from = APIVersion.V3)
	public LocalizedMessage getDescription() {
		SiloID siloID = SecurityContextHolderFacade.getSiloID();
		// A missing silo ID counts as the default silo, so the global administrator text uses the
		// notDefaultSilo key only inside a non-default silo.
		boolean defaultSilo = siloID == null || siloID.isDefaultSiloID();
		// Built-in roles get fixed message keys chosen by ID; any other role falls through to its
		// stored description, returned unlocalized.
		if (BuiltInRole.GLOBAL_ADMIN_ROLE_ID.equals(m_object.getID())) {
			return localize("builtin.globalAdministrator." + (defaultSilo ? "defaultSilo" : "notDefaultSilo") + ".description");
		} else if (BuiltInRole.SECURITY_MANAGER_ROLE_ID.equals(m_object.getID())) {
			return localize("builtin.securityManager.description");
		} else if (BuiltInRole.SYSTEM_ADMIN_ROLE_ID.equals(m_object.getID())) {
			return localize("builtin.systemAdmin.description");
		} else if (BuiltInRole.SITE_ADMIN_ROLE_ID.equals(m_object.getID())) {
			return localize("builtin.siteAdmin.description");
		} else if (BuiltInRole.USER_ROLE_ID.equals(m_object.getID())) {
			return localize("builtin.user.description");
		} else if (BuiltInRole.CI_ONLY_ROLE_ID.equals(m_object.getID())) {
			return localize("builtin.controlsInsightOnly.description");
		} else {
			return nonLocalized(m_object.getDescription());
		}
	}

	/**
	 * @param description
	 * @return the resource.
	 */
	public RoleResource setDescription(String description) {
		m_description = description;
		return this;
	}

	@JsonProperty("privileges")
	@JsonView({APIViews.DetailsView.class})
	@Supported(from = APIVersion.V3)
	public Collection<PrivilegeResource> getPrivileges() {
		Collection<PrivilegeResource> privileges = new ArrayList<>();

		// Each privilege constant is checked against one of the role's three sets, picked in the
		// order global, site, asset group; a privilege applicable to several scopes is looked up
		// only in the first that matches.
		for (Privilege privilege : Privilege.values()) {
			Privileges rolePrivileges = null;

			if (privilege.isGlobalApplicable()) {
				rolePrivileges = m_object.getGlobalPrivileges();
			} else if (privilege.isSiteApplicable()) {
				rolePrivileges = m_object.getSitePrivileges();
			} else if (privilege.isAssetGroupApplicable()) {
				rolePrivileges = m_object.getGroupPrivileges();
			}

			// A privilege that matched no scope leaves rolePrivileges null, and this check then
			// omits it.
			if (rolePrivileges != null &&
					rolePrivileges.hasPrivilege(privilege)) {
				privileges.add(PrivilegeResource.fromPrivilege(privilege));
			}
		}

		// Sorting by name gives an output order that does not depend on the declaration order of
		// Privilege.
		return privileges.stream().sorted(Comparator.comparing(PrivilegeResource::getName)).collect(Collectors.toList());
	}

	/**
	 * @param privileges
	 * @return the resource.
	 */
	@NotNull
	@Size(min = 1)
	public RoleResource setPrivileges(Collection<PrivilegeResource> privileges) {
		// assemble accepts m_privileges being null and then adds no privileges to the role.
		m_privileges = privileges;
		return this;
	}

	@Override
	public Role assemble() {
		// Checks name, full name and description for null before m_name.assemble() dereferences
		// the name; privileges are not checked here.
		new Validation(this)
				.property("name").value(m_name).isNotNull()
				.property("fullName").value(m_fullName).isNotNull()
				.property("description").value(m_description).isNotNull()
				.enforce();

		// Every role built here is silo-scoped and enabled, whatever the request carried.
		Role role = new Role(m_name.assemble())
				.setRoleScope(MultiTenancyScope.SILO)
				.setEnabled(true)
				.setFullName(m_fullName)
				.setDescription(m_description);

		if (m_privileges != null) {
			for (PrivilegeResource privilegeResource : m_privileges) {
				// Each privilege goes to one set using the same global, site, asset-group
				// precedence that getPrivileges reads, and a privilege applicable to no scope is
				// dropped.
				Privilege privilege = privilegeResource.getPrivilege();
				if (privilege.isGlobalApplicable()) {
					role.addGlobalPrivilege(privilege);
				} else if (privilege.isSiteApplicable()) {
					role.addSitePrivilege(privilege);
				} else if (privilege.isAssetGroupApplicable()) {
					role.addGroupPrivilege(privilege);
				}
			}
		}

		return role;
	}

	@Override
	public Role assemble(RoleID id) {
		// Builds the role exactly as for creation, then sets the given ID so the service updates
		// that role.
		return assemble().setID(id);
	}

}
