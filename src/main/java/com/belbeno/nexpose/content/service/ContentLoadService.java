package com.belbeno.nexpose.content.service;

import com.belbeno.content.windows.msipatch.MsiPatchTable;
import com.belbeno.extension.IExtensionManager;
import com.belbeno.framework.plugin.IHandlerManager;
import com.belbeno.handlers.plugin.HandlerManager;
import com.belbeno.handlers.plugin.vulnck.VulnerabilityCheckManager;
import com.belbeno.handlers.plugin.vulnck.VulnerabilityCheckManagerImpl;
import com.belbeno.memory.MemoryUtils;
import com.belbeno.nexpose.plugin.VulnerabilityManager;
import com.belbeno.nexpose.plugin.vulnck.VulnerabilityManagerImpl;
import com.belbeno.nexpose.plugin.vulnck.VulnerabilitySolutionManagerImpl;
import com.belbeno.nexpose.util.SimpleMemoryCheck;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolutionManager;
import com.belbeno.recog.RecogType;
import com.belbeno.recog.provider.IRecogMatchersProvider;
import com.belbeno.recog.provider.RecogMatchersProvider;
import com.belbeno.util.PropertyUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;

import javax.xml.stream.XMLStreamException;

/**
 * Loads or reloads content (vuln, vuln check, recog, etc.) and hands out the loaded providers
 */
public abstract class ContentLoadService
{
    private static final String m_checkHandlersFileName = "conf/CheckHandlers.xml";
    private static final String m_checkMetaDataHandlesFileName = "conf/CheckMetaDataHandlers.properties";
    private File m_pluginsDir;
    private File m_builtinFingerprintRoot;
    private IExtensionManager m_extMgr;
    /**
     * Volatile because setContentProviders replaces the whole set in one write. Each getter reads
     * this field anew, so two getters called during a swap may return parts of different sets. The
     * fields of the initial empty set are all null.
     */
    private volatile ContentProviders m_contentProviders = new ContentProviders();
    protected WeakReferenceContent m_weakReferenceContent;


    /**
     * The plugins directory is searched under dataDir, and the fingerprint root is
     * plugins/fp/builtin. Any level that is not found throws FileNotFoundException.
     */
    public ContentLoadService(File dataDir, IExtensionManager extMgr) throws IOException
    {
        m_pluginsDir = findDirByName(dataDir, "plugins");
        m_builtinFingerprintRoot = findDirByName(findDirByName(m_pluginsDir, "fp"), "builtin");
        m_extMgr = extMgr;
        m_weakReferenceContent = new WeakReferenceContent();

    }

    /**
     * Builds a new wrapper on every call around whichever implementation is current at that
     * moment. Before the first setContentProviders this wraps null.
     */
    public VulnerabilitySolutionManager getVulnerabilitySolutionManager()
    {
        return new VulnerabilitySolutionManager(m_contentProviders.getVulnerabilitySolutionImpl());
    }

    public VulnerabilityManager getVulnerabilityManager()
    {
        return new VulnerabilityManager(m_contentProviders.getVulnerabilityManagerImpl());
    }

    public VulnerabilityCheckManager getVulnerabilityCheckManager()
    {
        return new VulnerabilityCheckManager(m_contentProviders.getVulnerabilityCheckManagerImpl());
    }

    public IRecogMatchersProvider getFingerprintMatchersProvider()
    {
        return m_contentProviders.getFingerprintMatchersProvider();
    }

    public MsiPatchTable getMsiPatchTable()
    {
        return m_contentProviders.getMsiPatchTable();
    }

    /**
     * Informs the service to begin a full content load, a copy of the newly loaded provider can be
     *  retrieved from the corresponding getXXXManager() method.
     */
    public abstract void fullContentLoad() throws SQLException, RuntimeException, XMLStreamException, IOException;


    /**
     * Load Vulnerability Managers.
     */
    public abstract void loadVulnManagers();

    public File getPluginsDir()
    {
        return m_pluginsDir;
    }

    protected IExtensionManager getExtensionManager()
    {
        return m_extMgr;
    }

    /**
     * Leaves every field null, including m_weakReferenceContent. A subclass must set that field
     * before any create method runs, or those methods throw NullPointerException.
     */
    protected ContentLoadService()
    {   }

    /**
     * Creates and initializes the given check parser object and creates a copy to be used by the service
     *
     * @return The newly initialized parser
     */
    protected VulnerabilityCheckManagerImpl createAndInitCheckManager(File conf) throws IOException
    {
        // the handler definitions are read as class path resources
        InputStream checkHandlersIs = getClass().getClassLoader().getResourceAsStream(m_checkHandlersFileName);
        // getResourceAsStream returns null when the resource is absent from the class path, and
        // that value is passed straight to init.
        IHandlerManager hndlrMgr = HandlerManager.getInstance().init(checkHandlersIs);
        InputStream checkMetaDataHandlersIs = getClass().getClassLoader().getResourceAsStream(m_checkMetaDataHandlesFileName);
        // Records the implementation that is about to be replaced, not the new one. canContentLoad
        // later uses it to tell whether the old instance has been collected.
        m_weakReferenceContent.setWeakReferenceVulnCheckMgrImpl(new WeakReference<VulnerabilityCheckManagerImpl>(m_contentProviders.getVulnerabilityCheckManagerImpl()));
        int fwId = PropertyUtils.getSystemFrameworkID();

        return new VulnerabilityCheckManagerImpl(hndlrMgr, checkMetaDataHandlersIs, m_extMgr, fwId);
    }

    /**
     * Creates and initializes the given solution parser object and creates a copy to be used by the service
     * @return The newly initialized solution
     */
    protected VulnerabilitySolutionManagerImpl createAndInitSolutionManager(boolean silentErrors)
    {
        // Same pattern as the check manager: the current solution implementation is recorded
        // weakly before its replacement is built.
        m_weakReferenceContent.setWeakReferenceVulnerabilitySolution(new WeakReference<VulnerabilitySolutionManagerImpl>(m_contentProviders.getVulnerabilitySolutionImpl()));
        return new VulnerabilitySolutionManagerImpl(m_extMgr, silentErrors);
    }

    /**
     * Creates and initializes the given vuln parser object and creates a copy to be used by the service
     * @return The newly initialized vuln
     */
    protected VulnerabilityManagerImpl createAndInitVulnManager(boolean silentErrors, VulnerabilitySolutionManager solutionMgr)
    {
        // The previous vuln implementation is recorded weakly before the new one is built.
        m_weakReferenceContent.setWeakReferenceVulnerabilityManagerImpl(new WeakReference<VulnerabilityManagerImpl>(m_contentProviders.getVulnerabilityManagerImpl()));
        return new VulnerabilityManagerImpl(m_pluginsDir, m_extMgr, solutionMgr, silentErrors);
    }

    /**
     * Creates a new and unloaded instance of the fingerprint table provider
     * @return The newly created unloaded fingerprint table provider
     */
    protected IRecogMatchersProvider createFingerprintMatchersProvider()
    {
        // The previous matchers provider is recorded weakly. The new provider is returned
        // unloaded.
        m_weakReferenceContent.setWeakReferenceFingerprintMatchersProvider(new WeakReference<IRecogMatchersProvider>(m_contentProviders.getFingerprintMatchersProvider()));
        return new RecogMatchersProvider(RecogType.BUILTIN, m_builtinFingerprintRoot);
    }

    /**
     * Creates a new instance of the MsiPatchTable from the given file
     * @return The newly created MsiPatchTable
     */
    protected MsiPatchTable createAndInitMsiPatchTable(File fw) throws FileNotFoundException, XMLStreamException
    {
        // The previous MSI patch table is recorded weakly before the new one is parsed from fw.
        m_weakReferenceContent.setWeakReferenceMsiPatchTable(new WeakReference<MsiPatchTable>(m_contentProviders.getMsiPatchTable()));
        return new MsiPatchTable(fw);
    }


    protected void setContentProviders(ContentProviders providers)
    {
        m_contentProviders = providers;
    }

    /**
     * Requests a garbage collection and checks whether enough memory is free and the previous
     * content providers have been released
     * @return If all content providers were de-referenced
     */
    protected boolean canContentLoad()
    {
        // Collection is requested first so that weak references to replaced providers can be
        // cleared before they are checked.
        sendMemoryCleanUp();
        boolean referencesReleased = false;

        // The references are checked only if the tenured pool passes the 16000000L check.
        // Otherwise the result is false, whatever the state of the references.
        if (SimpleMemoryCheck.isMemoryFree(16000000L, MemoryUtils.getTenuredMemoryPool()))
        {
            referencesReleased = m_weakReferenceContent.canReferencesReload();
        }

        return referencesReleased;
    }

    protected void sendMemoryCleanUp()
    {
        // System.gc is only a request. If the JVM ignores it, canContentLoad can return false even
        // when nothing holds the old providers.
        System.gc();
    }

    /**
     * A start directory named nse or nsc, compared case-insensitively, is swapped for its parent.
     * The search covers depth 1 only: the directory itself and its direct children. toFind is
     * placed into the regex unescaped, after a / or \ separator. For example, a dataDir of
     * /opt/x/NSC searches /opt/x and matches /opt/x/plugins. The first match wins; no match throws
     * FileNotFoundException.
     */
    private File findDirByName(File startDir, String toFind) throws IOException
    {
        switch(startDir.getName().toLowerCase()) {
            case "nse":
            case "nsc":
                startDir = startDir.getParentFile();
                break;
            default:
                // leave it alone
        }
        return Files.find(Paths.get(startDir.getAbsolutePath()), 1,
                (path, attributes) -> String.valueOf(path).matches("(.*)[/\\\\]" + toFind)).findFirst()
                .orElseThrow(() -> new FileNotFoundException("Unable to find directory " + toFind)).toFile();
    }

}
