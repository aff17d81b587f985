package com.belbeno.nexpose.content.service;

import com.belbeno.content.service.IContentService;
import com.belbeno.handlers.plugin.vulnck.VulnerabilityCheckManager;
import com.belbeno.nexpose.plugin.VulnerabilityManager;
import com.belbeno.nexpose.vuln.solution.IVulnerabilitySolutionManager;
import com.belbeno.recog.provider.IRecogMatchersProvider;
import com.belbeno.updater.IUpdateListener;

import java.io.FileNotFoundException;
import java.sql.SQLException;

import javax.xml.stream.XMLStreamException;

/**
 * Service level container for all content providers
 */
public interface IContentServiceRegistry extends IUpdateListener, IContentService<VulnerabilityCheckManager>
{
        //banner
        IRecogMatchersProvider getFingerprintMatchersProvider();

        //vuln
        IVulnerabilitySolutionManager getVulnerabilitySolutionManager();

        /**
         * After a reload the getters return objects backed by the newly published providers, so
         * holding on to an older result keeps old content in use.
         */
        VulnerabilityManager getVulnerabilityManager();

        //check manager
        VulnerabilityCheckManager getVulnerabilityCheckManager();


        //Full load
    
        /**
         * Informs the various content providers to begin a full content load, a copy of the newly loaded provider can be
         *  retrieved from the corresponding getXXXManager() method.
         */
        void loadContent() throws SQLException, FileNotFoundException, XMLStreamException;

        /**
         * Called at shutdown. An implementation may do nothing beyond logging.
         */
        void shutDownProviders();

        /**
         * Meant to be checked before loadContent. True only when no load is running and the
         * previously replaced providers are no longer reachable.
         */
        public boolean isContentReadyForLoading();
}
