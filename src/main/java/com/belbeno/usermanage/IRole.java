package com.belbeno.usermanage;

/**
 * A role that a principal has.
 */
public interface IRole
{
   String getName();
}
