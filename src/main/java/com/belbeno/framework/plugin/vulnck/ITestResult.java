package com.belbeno.framework.plugin.vulnck;

/**
 * The result of a test on an asset.
 */
public interface ITestResult
{
   /**
    * @return the status flag of the result (see {@link VulnStatusUtils}).
    */
   byte getStatus();
}
