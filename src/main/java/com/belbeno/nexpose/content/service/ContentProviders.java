/*
 * Holds one set of loaded content providers: the vulnerability, solution and check managers, the
 * MSI patch table and the fingerprint matchers provider, each behind a plain getter and setter.
 * ContentLoadService keeps one instance in a volatile field. It reads the current members before
 * building replacements so they can be tracked weakly, and swaps in a whole new instance through
 * setContentProviders. No field is set at construction, so every getter returns null until its
 * setter has run.
 */
package com.belbeno.nexpose.content.service;

import com.belbeno.content.windows.msipatch.MsiPatchTable;
import com.belbeno.handlers.plugin.vulnck.VulnerabilityCheckManagerImpl;
import com.belbeno.nexpose.plugin.vulnck.VulnerabilityManagerImpl;
import com.belbeno.nexpose.plugin.vulnck.VulnerabilitySolutionManagerImpl;
import com.belbeno.recog.provider.IRecogMatchersProvider;

/**
 * Contains references to content providers
 */
public class ContentProviders
{
        /**
         * The fields are read and written without synchronization, so other threads see them
         * through the volatile field in ContentLoadService; fill a new instance completely before
         * passing it to setContentProviders.
         */
        private VulnerabilityManagerImpl m_vulnerabilityManagerImpl;
        private VulnerabilitySolutionManagerImpl m_vulnerabilitySolutionImpl;
        private VulnerabilityCheckManagerImpl m_vulnerabilityCheckManagerImpl;
        private MsiPatchTable m_msiPatchTable;
        private IRecogMatchersProvider m_fingerprintMatchersProvider;

        public VulnerabilityManagerImpl getVulnerabilityManagerImpl() {
                return m_vulnerabilityManagerImpl;
        };

        public void setVulnerabilityManagerImpl(VulnerabilityManagerImpl m) {
                this.m_vulnerabilityManagerImpl = m;
        };

        public VulnerabilitySolutionManagerImpl getVulnerabilitySolutionImpl() {
                return m_vulnerabilitySolutionImpl;
        };

        public MsiPatchTable getMsiPatchTable(){
                return m_msiPatchTable;
        }

        public void setVulnerabilitySolutionImpl(VulnerabilitySolutionManagerImpl m) {
                this.m_vulnerabilitySolutionImpl = m;
        };

        public VulnerabilityCheckManagerImpl getVulnerabilityCheckManagerImpl() {
                return m_vulnerabilityCheckManagerImpl;
        };

        public void setVulnerabilityCheckManagerImpl(VulnerabilityCheckManagerImpl m) {
                this.m_vulnerabilityCheckManagerImpl = m;
        };

        /**
         * ContentLoadService returns this value as it is, while it wraps each of the three
         * managers in a new facade object on every call.
         */
        public IRecogMatchersProvider getFingerprintMatchersProvider()
        {
                return m_fingerprintMatchersProvider;
        }

        public void setFingerprintMatchersProvider(IRecogMatchersProvider matchersProvider)
        {
                this.m_fingerprintMatchersProvider = matchersProvider;
        }

        public void setMsiPatchTable(MsiPatchTable m_msiPatchTable)
        {
                this.m_msiPatchTable = m_msiPatchTable;
        }
}
