/*
 * Spring Security authentication failure that can carry the sorted set of login scopes a login
 * might belong to.
 */
package com.belbeno.nexpose.usermanage;

import com.belbeno.usermanage.LoginScope;

import java.util.SortedSet;

import org.springframework.security.core.AuthenticationException;

/**
 * Authentication exception carrying the login scopes a login could apply to.
 */
public class AmbiguousLoginException extends AuthenticationException {

  private SortedSet<LoginScope> m_loginScopes;

    /**
     * Leaves the scopes null, so getLoginScopes returns null for exceptions built this way.
     */
    public AmbiguousLoginException(String message) {
        super(message);
    }

    public AmbiguousLoginException(SortedSet<LoginScope> scopes, String message){
      super(message);
      m_loginScopes = scopes;
    }
  
  public SortedSet<LoginScope> getLoginScopes(){
    return m_loginScopes;
  }

}
