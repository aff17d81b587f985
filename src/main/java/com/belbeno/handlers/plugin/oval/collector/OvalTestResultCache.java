package com.belbeno.handlers.plugin.oval.collector;

import com.belbeno.framework.plugin.vulnck.ITestResult;

/**
 * The results of the exportable tests of checks run on an asset.
 */
public class OvalTestResultCache extends ResourceCache<IExportableOvalTest, ITestResult>
{
}
