/*
 * Validates custom role input. The name and description must be non-blank and use only allowed
 * characters. The name must not clash with an existing role unless that role is the one being
 * edited. setRoleService must be called before validate, because the duplicate check reads from
 * the service.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.validator;

import com.belbeno.contracts.Contracts;
import com.belbeno.nex.system.rbac.role.Role;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.RoleResource;
import com.belbeno.nexpose.roles.RoleService;

import java.util.Set;

import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

public class RoleResourceValidator implements Validator 
{
	private RoleService m_roleService;
	
	public void setRoleService(RoleService service) 
	{
		m_roleService = (RoleService)Contracts.nonNullValue(service, "role service");
	}
	
	@Override
	public boolean supports(Class<?> clazz) {
		return (RoleResource.class.equals(clazz));
	}

	@Override
	public void validate(Object obj, Errors errors) {
		// Objects of any other type are ignored and record no errors.
		if (obj instanceof RoleResource)
		{
			validateRole((RoleResource)obj, errors);
		}
	}

	private void validateRole(RoleResource resource, Errors errors)
	{
		// Only letters, digits and spaces are allowed, so "Ops-Team" fails the alphanumeric check,
		// while "   " passes it and gets only the empty error.
		String nameRegex = "[a-zA-Z0-9 ]*";
		String roleName = resource.getRoleName();
		
		if (null == roleName || roleName.trim().equals(""))
			errors.rejectValue("roleName", "custom-role.errorcode.name.empty");
		
		if(null != roleName && ! roleName.matches(nameRegex))
				errors.rejectValue("roleName", "custom-role.errorcode.name.alphanumeric");
		
		String descRegex = "[a-zA-Z0-9 ,.-]*";
		String roleDesc = resource.getRoleDesc();
		if (null ==roleDesc || roleDesc.trim().equals(""))
			errors.rejectValue("roleDesc", "custom-role.errorcode.desc.empty");
		
		if (null != roleDesc && ! roleDesc.matches(descRegex))
			errors.rejectValue("roleDesc", "custom-role.errorcode.desc.alphanumeric");
		
		
		// Check for duplicates
			Set<Role> roles = (Set<Role>) (Set) m_roleService.getRoles();
			for(Role role: roles)
			{
				// A match on either the role's ID name or its full name counts as a clash; no
				// error is raised when that role's numeric ID equals the resource's roleID, so
				// saving a role under its own name passes.
				if(role.getRoleName().getID().equals(roleName) || role.getFullName().equals(roleName))
				{
					//duplicate name so check if id matches if not raise error;
					if(((Integer) role.getID().getID()).intValue() != resource.getRoleID())
					{
						errors.rejectValue("roleName", "custom-role.errorcode.name.duplicate");
					}
				}
		}
		
	}
}
