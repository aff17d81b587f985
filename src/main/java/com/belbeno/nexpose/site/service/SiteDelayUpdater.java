/*
 * Batches site events and, once a batch is due, updates every dynamic site in the silo. addEvent
 * wraps each event in a DelaySiteEvent using the configured delay. run then blocks until the
 * earliest event is due and drains the other due events into the same batch. Next it runs one
 * admin silo task that lists the sites, keeps the dynamic ones and updates each through the site
 * service. The events only trigger a pass, and each pass covers all dynamic sites whichever events
 * it drained; isUpdating reports whether run is active.
 */
package com.belbeno.nexpose.site.service;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteRepository;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.nexpose.site.repo.SiteRepositoryException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

public class SiteDelayUpdater extends BaseSiteUpdater {
	private int m_delay;
	private boolean m_updating = false;
	
	SiteDelayUpdater() {}
	
	public SiteDelayUpdater(SiloID siloID) {
		super(siloID);
		// The default delay of 50 is read as seconds by DelaySiteEvent.
		m_delay = 50;
	}
	
	/**
	 * Takes effect only for events added afterwards; queued events keep the delay they were
	 * wrapped with.
	 */
	public void setDelay(int delay) {
		m_delay = delay;
	}

	@Override
	public void run() {
		try {
			m_updating = true;
			// A DelayQueue counts events still waiting on their delay as present, so the loop goes
			// on and take blocks until the next one is due.
			while (!m_queue.isEmpty()) {
				Collection<ISiteEvent> events = null;
				try {
					events = new HashSet<ISiteEvent>();
					events.add(m_queue.take());
				} catch (InterruptedException ex) {
					throw new IllegalStateException(ex);
				}
				// drainTo moves only events whose delay has already run out; events that are still
				// waiting are left for a later pass.
				m_queue.drainTo(events);

				try {
					AdminSiloTask task = new AdminSiloTask("", m_siloID, new Callable<Void>() {
						@Override
						public Void call() throws SiteRepositoryException, SiteDelayUpdateException {
							Set<SiteID> siteIds = new HashSet<SiteID>();
							Collection<Site> sites = NexsharedAvoidUsingMeBeanProvider.getSiteRepository().getSites();
							for (Site site : sites) {
								if (site.isDynamic())
									siteIds.add(site.getID());
							}
							updateSites(siteIds);
							return null;
						}

					});
					// The task runs on this thread, and any failure from it, including a
					// repository error while listing sites, is logged before the loop moves on to
					// the next batch.
					task.runSynchronously();
				} catch (Throwable th) {
					LoggerConstants.DEFAULT_LOGGER.warn("Problem updating dynamic sites.", th);
				}
			}
		} finally {
			m_updating = false;
		}
	}

	private void updateSites(Collection<SiteID> siteIDs) throws SiteDelayUpdateException {
		SiteRepository siteRepository = NexsharedAvoidUsingMeBeanProvider.getSiteRepository();
		SiteService siteService = NexsharedAvoidUsingMeBeanProvider.getSiteService();
		for (SiteID siteID : siteIDs) {
			try {
				Site site = siteService.getSite(siteID);
				if (site.isDynamic()) {
					siteService.updateSite(site);
				}
			} catch (SiteLicenseException ex) {
				// A license limit sets the site's discovery status to E before the next site;
				// other failures are only logged, so one site failing does not stop the rest.
				LoggerConstants.DEFAULT_LOGGER.warn(
					"[{}] Dynamic site has reached the maximum license limit. Unable to update site.",
					siteID
				);
				siteRepository.setDiscoveryStatus(siteID, "E");
			} catch (Exception ex) {
				LoggerConstants.DEFAULT_LOGGER.warn("Problem updating dynamic sites.", ex);
			}
		}
	}

	@Override
	public void addEvent(ISiteEvent event) {
		// Every event is wrapped with the current delay before it is queued, which a
		// DynamicSiteEvent needs because its own getDelay throws.
		super.addEvent(new DelaySiteEvent(event, m_delay));
	}

	@Override
	public boolean isUpdating() {
		return m_updating;
	}
}
