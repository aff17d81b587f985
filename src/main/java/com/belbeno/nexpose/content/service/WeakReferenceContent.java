/*
 * Tracks, through weak references, the provider instances that were current when their
 * replacements were created, so a caller can tell whether the garbage collector has freed them all
 * before loading again. ContentLoadService sets each reference inside its create methods, and
 * canContentLoad asks canReferencesReload after requesting a GC. A reference that was never set,
 * or whose referent has been collected, counts as released.
 */
package com.belbeno.nexpose.content.service;

import com.belbeno.content.windows.msipatch.MsiPatchTable;
import com.belbeno.handlers.plugin.vulnck.VulnerabilityCheckManagerImpl;
import com.belbeno.nexpose.plugin.vulnck.VulnerabilityManagerImpl;
import com.belbeno.nexpose.plugin.vulnck.VulnerabilitySolutionManagerImpl;
import com.belbeno.recog.provider.IRecogMatchersProvider;

import java.lang.ref.WeakReference;

/**
 * Weak reference content classes, contains the proper weak reference classes
 *
 */
public class WeakReferenceContent
{
    /**
     * Each field stays null until its setter runs; a setter replaces the previous reference
     * without clearing it.
     */
    private WeakReference<VulnerabilityCheckManagerImpl> m_weakReferenceVulnCheckMgrImpl;
    private WeakReference<VulnerabilityManagerImpl> m_weakReferenceVulnerabilityManagerImpl;
    private WeakReference<VulnerabilitySolutionManagerImpl> m_weakReferenceVulnerabilitySolutionImpl;
    private WeakReference<IRecogMatchersProvider> m_weakReferenceFingerprintMatchersProvider;
    private WeakReference<com.belbeno.content.windows.msipatch.MsiPatchTable> m_weakReferenceMsiPatchTable;

    public WeakReferenceContent()
    {
        m_weakReferenceVulnCheckMgrImpl = null;
        m_weakReferenceVulnerabilityManagerImpl = null;
        m_weakReferenceVulnerabilitySolutionImpl = null;
        m_weakReferenceFingerprintMatchersProvider = null;
        m_weakReferenceMsiPatchTable = null;
    }


    /**
     * Checks if any of the given weak references are still reachable
     * @return If all of the references are unreachable.
     */
    public boolean canReferencesReload()
    {
        // True only when every reference is null or empty. If only the MSI patch table is still
        // reachable, the result is false. On a first load the wrapped getters returned null, so
        // get() yields null and those references count as released.
        return checkNull(m_weakReferenceVulnCheckMgrImpl, m_weakReferenceVulnerabilityManagerImpl,
                m_weakReferenceVulnerabilitySolutionImpl, m_weakReferenceFingerprintMatchersProvider, m_weakReferenceMsiPatchTable);
    }

    public void setWeakReferenceVulnCheckMgrImpl(WeakReference<VulnerabilityCheckManagerImpl> m_weakReferenceVulnCheckMgrImpl)
    {
        this.m_weakReferenceVulnCheckMgrImpl = m_weakReferenceVulnCheckMgrImpl;
    }

    public void setWeakReferenceVulnerabilityManagerImpl(WeakReference<VulnerabilityManagerImpl> m_weakReferenceVulnerabilityManagerImpl)
    {
        this.m_weakReferenceVulnerabilityManagerImpl = m_weakReferenceVulnerabilityManagerImpl;
    }

    public void setWeakReferenceVulnerabilitySolution(WeakReference<VulnerabilitySolutionManagerImpl> m_weakReferenceVulnerabilitySolutionImpl)
    {
        this.m_weakReferenceVulnerabilitySolutionImpl = m_weakReferenceVulnerabilitySolutionImpl;
    }

    public void setWeakReferenceFingerprintMatchersProvider(WeakReference<IRecogMatchersProvider> m_weakReferenceFingerprintMatchersProvider)
    {
        this.m_weakReferenceFingerprintMatchersProvider = m_weakReferenceFingerprintMatchersProvider;
    }

    public void setWeakReferenceMsiPatchTable(WeakReference<com.belbeno.content.windows.msipatch.MsiPatchTable> m_weakReferenceMsiPatchTable)
    {
        this.m_weakReferenceMsiPatchTable = m_weakReferenceMsiPatchTable;
    }

    /**
     * Clears the referent of each set reference, so canReferencesReload returns true afterwards
     * without waiting for collection; the provider objects stay alive as long as anything else
     * still holds them.
     */
    public void removeWeakReferences()
    {
        clearWeakReferences(m_weakReferenceVulnCheckMgrImpl, m_weakReferenceVulnerabilityManagerImpl,
               m_weakReferenceVulnerabilitySolutionImpl, m_weakReferenceFingerprintMatchersProvider, m_weakReferenceMsiPatchTable);
    }

    private boolean checkNull(WeakReference<?>... references)
    {
        // Returns false at the first reference whose referent is still reachable, so one live
        // provider is enough to block a reload.
        for(WeakReference reference :references)
        {
            if (reference!=null && reference.get()!=null)
            {
                return false;
            }
        }

        return true;
    }



    private void clearWeakReferences(WeakReference<?>... references)
    {
        for(WeakReference reference : references)
        {
            // Null fields are skipped, so the loop never dereferences a reference that no create
            // method has set.
            if (reference!=null && reference.get()!=null)
            {
                reference.clear();
            }
        }
    }
}
