/*
 * Supplies an NSCLocator to whatever holds this provider.
 */
package com.belbeno.nexpose.report;

public interface INSCLocatorProvider
{
	NSCLocator getNSCLocator();
}
