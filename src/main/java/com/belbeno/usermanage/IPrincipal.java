package com.belbeno.usermanage;

import java.security.Principal;
import java.util.Iterator;

/**
 * A user that an authentication source has authenticated, with the roles it has.
 */
public interface IPrincipal extends Principal
{
   /**
    * @return the name of the authentication source that authenticated the user.
    */
   String getAuthenticationSource();

   String getEmail();

   boolean isDisabled();

   boolean hasRole(String roleName);

   void addRole(IRole role);

   Iterator<IRole> getRoles();
}
