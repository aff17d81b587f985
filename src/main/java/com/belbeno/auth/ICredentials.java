package com.belbeno.auth;

import java.io.Serializable;

/**
 * Credentials that authenticate to a service.
 */
public interface ICredentials extends Serializable
{
   /**
    * @return the kind of these credentials, or null if they are of no known kind.
    */
   CredentialsTypeEnum getCredentialsType();
}
