/*
 * Creates RoleResource instances for a role and its self-link builder, passing along the link
 * builder factory held by its superclass; the controller uses it for single roles and for the role
 * list.
 */
package com.belbeno.nexpose.nsc.api.user;

import com.belbeno.nex.system.rbac.role.Role;
import com.belbeno.nex.system.rbac.role.RoleID;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResourceFactory;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;

import org.springframework.stereotype.Component;

/**
 * Factory for role resources.
 */
@Component
public class RoleResourceFactory extends APIIdentifiableResourceFactory<RoleResource, Role, RoleID> {

	@Override
	public RoleResource newInstance(Role object, ISelfLinkBuilder<Role> identifiableResourceBuilder) {
		return new RoleResource(object, identifiableResourceBuilder, m_linkBuilderFactory);
	}

}
