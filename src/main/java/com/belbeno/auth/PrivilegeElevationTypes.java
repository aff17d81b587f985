package com.belbeno.auth;

/**
 * The ways in which a scan can elevate its privileges once logged in.
 */
public enum PrivilegeElevationTypes
{
   NONE,
   SUDO,
   SUDOSU,
   SU,
   SESU,
   PBRUN
}
