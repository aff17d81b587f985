package com.belbeno.framework.plugin.vulnck;

/**
 * A test of a check of the content, such as OVAL criteria or the variables that they use.
 */
public interface ITest
{
}
