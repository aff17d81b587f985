package com.belbeno.nexpose.report;

/**
 * The common type of the handlers that receive the resources found on assets (files, databases,
 * users, web sites), one callback for each resource.
 */
public interface IResourceListingHandler
{
}
