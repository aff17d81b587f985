package com.belbeno.handlers.plugin.oval.collector;

import com.belbeno.handlers.plugin.oval.OvalTest;

/**
 * The results of the OVAL tests run on an asset.
 */
public class OvalResultCache extends ResourceCache<OvalTest, OvalResult>
{
}
