package com.belbeno.handlers.plugin.oval.collector;

import com.belbeno.framework.plugin.oval.result.OvalCollectedObject;

/**
 * What OVAL collected on an asset for each object, by the text of its typed object ID.
 */
public class OvalObjectResultCache extends ResourceCache<String, OvalCollectedObject>
{
}
