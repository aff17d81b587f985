package com.belbeno.framework.plugin.oval;

/**
 * An OVAL state: what the items an OVAL test collects are checked against.
 */
public interface IOvalState
{
}
