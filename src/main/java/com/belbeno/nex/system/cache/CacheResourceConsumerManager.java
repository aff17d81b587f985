package com.belbeno.nex.system.cache;

/**
 * The manager of the consumers of the console's cache resources, as the console's bean provider holds it.
 * The first commit's code only hands it on and calls none of its members, so it holds none yet.
 */
public class CacheResourceConsumerManager
{
}
