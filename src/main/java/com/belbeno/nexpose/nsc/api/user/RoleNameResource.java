/*
 * Wraps a role name for the REST API in both directions: on output getName reads the identifier
 * from the wrapped RoleName, and on input setName stores a string that assemble turns into a new
 * RoleName. The two paths share no state, so a value given to setName is never returned by
 * getName, and getName relies on the constructor that takes a RoleName.
 */
package com.belbeno.nexpose.nsc.api.user;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.nex.system.rbac.role.RoleName;
import com.belbeno.nexpose.nsc.api.APIComposedResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.hateoas.resource.IAssembler;

import javax.validation.constraints.NotNull;

import org.springframework.validation.annotation.Validated;

/**
 * Role name resource.
 */
@Validated
@JsonTypeName(value = "Role Name")
public class RoleNameResource extends APIComposedResource<RoleName> implements IAssembler<RoleName> {

	/**
	 * Holds only the name received through setName; assemble reads it and getName never does.
	 */
	private String m_name;

	/**
	 * No-args constructor.
	 */
	public RoleNameResource() {
	}

	/**
	 * @param object
	 */
	public RoleNameResource(RoleName object) {
		super(object);
	}

	@JsonProperty("name")
	@JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
	@Supported(from = APIVersion.V3)
	@NotNull
	public String getName() {
		// Reads the wrapped object's identifier rather than m_name, so this reports the stored
		// role's name, not any value given to setName.
		return m_object.getID();
	}

	/**
	 * @param name
	 * @return the resource.
	 */
	public RoleNameResource setName(String name) {
		m_name = name;
		return this;
	}

	@Override
	public RoleName assemble() {
		// Builds a fresh RoleName from the stored string, which is still null if setName was never
		// called.
		return new RoleName(m_name);
	}

}
