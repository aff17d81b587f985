/*
 * Spring component that the authentication controller uses to turn an AuthenticationSource and its
 * self-link builder into an AuthenticationSourceResource. It supplies the link builder factory
 * inherited as m_linkBuilderFactory.
 */
package com.belbeno.nexpose.nsc.api.user;

import com.belbeno.nex.system.auth.AuthenticationSource;
import com.belbeno.nex.system.auth.AuthenticationSourceID;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResourceFactory;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;

import org.springframework.stereotype.Component;

@Component
public class AuthenticationSourceResourceFactory extends APIIdentifiableResourceFactory<AuthenticationSourceResource, AuthenticationSource, AuthenticationSourceID> {
    @Override
    public AuthenticationSourceResource newInstance(AuthenticationSource object, ISelfLinkBuilder<AuthenticationSource> builder) {
        return new AuthenticationSourceResource(object, builder, m_linkBuilderFactory);
    }
}
