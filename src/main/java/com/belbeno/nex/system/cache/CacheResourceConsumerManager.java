package com.belbeno.nex.system.cache;

/**
 * The manager of the consumers of the console's cache resources, as the console's bean provider holds it.
 */
public class CacheResourceConsumerManager
{
}
