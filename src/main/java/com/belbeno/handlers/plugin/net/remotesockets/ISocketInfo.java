package com.belbeno.handlers.plugin.net.remotesockets;

/**
 * A network socket that a scan found open on an asset.
 */
public interface ISocketInfo
{
}
