/*
 * Exposes the providers of one ContentLoadService and makes sure only one full content load runs
 * at a time. loadContent and updateApplied both claim a static AtomicBoolean with compareAndSet
 * before calling fullContentLoad, and both release it in finally. A load requested while another
 * is running is skipped, not queued, and because the flag is static the guard covers every
 * registry instance. Load errors are logged and not rethrown.
 */
package com.belbeno.nexpose.content.service;

import com.belbeno.content.windows.msipatch.MsiPatchTable;
import com.belbeno.handlers.plugin.vulnck.VulnerabilityCheckManager;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.plugin.VulnerabilityManager;
import com.belbeno.nexpose.vuln.solution.IVulnerabilitySolutionManager;
import com.belbeno.recog.provider.IRecogMatchersProvider;
import com.belbeno.updater.UpdateEvent;

import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.stream.XMLStreamException;

/**
 * Container for all of the content services
 */
public class ContentServiceRegistry implements IContentServiceRegistry
{
    private final ContentLoadService m_contentService;
    
    @Override
    public IRecogMatchersProvider getFingerprintMatchersProvider() {
        return m_contentService.getFingerprintMatchersProvider();
    }

    @Override
    public IVulnerabilitySolutionManager getVulnerabilitySolutionManager() {
        return m_contentService.getVulnerabilitySolutionManager();
    }

    @Override
    public VulnerabilityManager getVulnerabilityManager() {
       return m_contentService.getVulnerabilityManager();
    }

    @Override
    public VulnerabilityCheckManager getVulnerabilityCheckManager() {
        return m_contentService.getVulnerabilityCheckManager();
    }

    public MsiPatchTable getMsiPatchTable() {
        return m_contentService.getMsiPatchTable();
    }

    private static final AtomicBoolean ms_processing = new AtomicBoolean();

    @Override
    public void loadContent() throws SQLException, FileNotFoundException, XMLStreamException {
        // If another thread holds the flag, the call returns at once without loading, and the
        // caller cannot tell a skipped load from a finished one.
        if(ms_processing.compareAndSet(false, true))
        {
            try {
                    m_contentService.fullContentLoad();
            }catch (Exception e) {
                LoggerConstants.DEFAULT_LOGGER.error("Error loading content: " + e.getMessage(), e);
            } finally{
                ms_processing.getAndSet(false);
            }
        }
    }

    @Override
    public void updateApplied(UpdateEvent event) {

        //only interested when content update are applied
        if ((event.getFlags() & (1 << 3)) != 0) {

            if(ms_processing.compareAndSet(false, true)) {
                try {
                    m_contentService.fullContentLoad();
                }catch (Exception e) {
                    LoggerConstants.DEFAULT_LOGGER.error("Error loading content.", e);
                } finally{
                    ms_processing.getAndSet(false);
                }
            }
        }
       }

    @Override
    public void shutDownProviders() {
        // Only writes a log line; no provider is released or cleared here.
        LoggerConstants.DEFAULT_LOGGER.info("Shutting down banner providers");
    }

    @Override
    public boolean isContentReadyForLoading()
    {
        boolean ready = false;
        // The && short-circuits, so the GC request and the memory check inside canContentLoad run
        // only when no load currently holds the flag.
        if(ms_processing.get() == false && m_contentService.canContentLoad())
        {
            ready = true;
        }
        return ready;
    }

    public ContentServiceRegistry(ContentLoadService service)
    {
        m_contentService = service;
    }
}
