/*
 * When a site is deleted, removes from the scheduler each scan job whose scan configuration is a
 * SiteConfig for that site ID. The silo, group and site lists passed in are not consulted, so
 * matching is by site ID alone.
 */
package com.belbeno.nexpose.nsc.scan;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nse.ScanJob;
import com.belbeno.nexpose.site.ISiteDeleteHook;
import com.belbeno.nexpose.site.SiteConfig;
import com.belbeno.scheduler.IJob;
import com.belbeno.scheduler.Scheduler;

import java.util.Iterator;
import java.util.List;

public class ScanScheduleSiteDeleteHook implements ISiteDeleteHook {

	@Override
	public void siteDeleted(SiloID siloID, SiteID siteID, List<Integer> groups, List<Integer> sites) {
		
		// Find all associated scans
		Scheduler scheduler = NSC.getScheduler();
		Iterator iJobs = scheduler.list(null);
		
		while (iJobs.hasNext()) {
			IJob iJob = (IJob) iJobs.next();
			
			// Remove scheduled scans of the deleted site
			if (iJob instanceof ScanJob) {
				ScanJob scanJob = (ScanJob) iJob;
				// Scan jobs with any other kind of configuration are left alone, and the
				// instanceof check also guards the cast that reads the site ID.
				if (scanJob.getScanConfig() instanceof SiteConfig && ((SiteConfig) scanJob.getScanConfig()).getSiteID().equals(siteID)) {
					scheduler.remove(iJob);
				}
			}
		}
	}
}
