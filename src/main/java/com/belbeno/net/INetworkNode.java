package com.belbeno.net;

/**
 * A node of the network, reached at one address.
 */
public interface INetworkNode {

    IAddress<?> getAddress();
}
