package com.belbeno.updater;

/**
 * How updates are fetched.
 */
public interface IUpdateTransportConfig
{
}
