/*
 * Spring service that forwards every authentication-source lookup straight to an injected
 * AuthenticatorRepository and returns the result unchanged. Nothing in this class assigns the
 * repository except the setter, so it must be called before any other method.
 */
package com.belbeno.nexpose.auth;

import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.system.auth.AuthenticationSource;
import com.belbeno.nex.system.auth.AuthenticationSourceID;
import com.belbeno.nex.system.auth.AuthenticatorRepository;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.aop.RequiresPrivilege;

import java.util.Collection;

import org.springframework.stereotype.Service;

@Service
public class AuthenticatorService {

    private AuthenticatorRepository m_authenticatorRepository;

    public void setAuthenticatorRepository(
            final AuthenticatorRepository authenticatorRepository) {
        m_authenticatorRepository = authenticatorRepository;
    }

    public Collection<AuthenticationSource> getAuthenticators() {
        return m_authenticatorRepository.getAuthenticators();
    }

    public AuthenticationSource getAuthenticator(
            final AuthenticationSourceID authenticatorID) {
        return m_authenticatorRepository.getAuthenticator(authenticatorID);
    }
    
    /**
     * Only the per-source user listing requires the global privilege; the two source lookups above
     * carry no privilege annotation.
     */
    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    public Collection<UserID> getUsersForAuthenticator(
            final AuthenticationSourceID authenticatorID) {
        return m_authenticatorRepository.getUsersForAuthenticator(authenticatorID);
    }
}
