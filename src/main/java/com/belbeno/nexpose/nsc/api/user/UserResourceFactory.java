package com.belbeno.nexpose.nsc.api.user;

import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.system.user.AppUser;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResourceFactory;
import com.belbeno.nexpose.user.UserService;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Factory for user resources, with the user's access to the sites and asset groups of the
 * current silo.
 */
@Component
public class UserResourceFactory extends APIIdentifiableResourceFactory<UserResource, AppUser, UserID> {

	@Autowired
	private UserService m_userService;

	@Autowired
	@Qualifier("siloIDProvider")
	private ISiloIDProvider m_siloIDProvider;

	@Override
	public UserResource newInstance(AppUser object, ISelfLinkBuilder<AppUser> identifiableResourceBuilder) {
		return new UserResource(object, m_userService.getSiloAccessConfig(object, m_siloIDProvider.getID()), identifiableResourceBuilder,
				m_linkBuilderFactory);
	}

}
