package com.belbeno.service.api;

/**
 * A credential that a service uses, its secrets encrypted.
 */
public interface ICredential
{
   String getId();

   String getName();

   String getLogin();

   String getPassword();
}
