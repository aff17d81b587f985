package com.belbeno.nexpose.nsc.tasks;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.system.silo.ISiloIDExecutor;
import com.belbeno.nex.system.silo.SiloService;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.site.SiteRepository;
import com.belbeno.nexpose.site.repo.SiteRepositoryException;
import com.belbeno.nexpose.task.IResumableTask;

/**
 * Finishes the deletion of the sites that were marked for deletion but not removed, such as when
 * the console stopped during a delete. The removal of each site runs in the background.
 */
public class RemovePartiallyDeletedSitesTask implements IResumableTask {

    private SiloService    m_siloService;
    private SiteRepository m_siteRepository;

    public void setSiloService(SiloService siloService) {
        m_siloService = siloService;
    }

    public void setSiteRepository(SiteRepository siteRepository) {
        m_siteRepository = siteRepository;
    }

    /**
     * @return whether a silo has a site marked for deletion; false when that cannot be told.
     */
    @Override
    public boolean canResume() {
        try {
            return m_siloService.forEachSiloReturn(e -> !m_siteRepository.getSitesMarkedForDeletion().isEmpty())
                .stream().anyMatch(Boolean.TRUE::equals);
        } catch (Throwable e) {
            LoggerConstants.DEFAULT_LOGGER.warn("Failed to determine whether sites remain to be deleted.", e);
        }
        return false;
    }

    /**
     * Removes the partially deleted sites of every silo.
     */
    @Override
    public void resumeTask() throws Exception {
        m_siloService.forEachSilo((ISiloIDExecutor) siloID -> removeSites(siloID));
    }

    /**
     * Removes the partially deleted sites of one silo.
     */
    public void resumeTaskOnSilo(SiloID siloID) throws Throwable {
        new AdminSiloTask<Void>("remove partially deleted sites", siloID, () -> {
            removeSites(siloID);
            return null;
        }).runSynchronously();
    }

    /**
     * A site that cannot be removed is logged and the others are still removed.
     */
    private void removeSites(SiloID siloID) {
        for (SiteID siteID : m_siteRepository.getSitesMarkedForDeletion()) {
            try {
                LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Removing partially deleted site.", LogUtils.forSilo(siloID), LogUtils.forSite(siteID)));
                m_siteRepository.removeSiteMarkedForDeletion(siteID);
            } catch (SiteRepositoryException e) {
                LoggerConstants.DEFAULT_LOGGER.warn(LogUtils.format("Unable to remove partially deleted site.", LogUtils.forSilo(siloID), LogUtils.forSite(siteID)), e);
            }
        }
    }
}
