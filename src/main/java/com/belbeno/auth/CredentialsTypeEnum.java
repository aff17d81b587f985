package com.belbeno.auth;

/**
 * The kinds of credentials.
 */
public enum CredentialsTypeEnum
{
   /** A user name and password, with an optional realm. */
   USER,
   /** Credentials that elevate the privileges of those before them in a chain. */
   PRIVILEGE_ELEVATION
}
