package com.belbeno.framework.plugin.oval;

/**
 * An OVAL object: what an OVAL test collects items for, by its ID and version.
 */
public interface IOvalObject
{
   String getID();

   String getVersion();
}
