// Stand-in for the local scan engine (a whole engine, not rebuilt here): see the class comment.
package com.belbeno.nexpose.nse;

import com.belbeno.nexpose.engine.ScanEngine;
import com.belbeno.nexpose.scan.ScanManager;
import com.belbeno.nexpose.util.IEngineProductInfo;
import com.belbeno.nexpose.util.ProductInfo;
import com.belbeno.nexpose.util.VersionInfoUtil;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Stand-in for the local scan engine that runs beside the console: it owns the engine's
 * directory, its scan manager and the state of its embedded collector platform. It runs no scans
 * (see {@link ScanManager}) and starts no collector: the platform state only records the collector
 * URL it was started for, and the bundles are the jar files of the platform directory. Its product
 * information is that of this build (NSE.properties) and of its certificate.
 */
public class NSE extends ProductInfo implements Runnable, IEngineProductInfo
{
    /** The name of the local engine. */
    private static final String ENGINE_NAME = "Local scan engine";

    /** The directory of the bundles of the embedded collector platform, under the engine directory. */
    private static final String BUNDLES_DIRECTORY = "collector" + File.separator + "bundles";

    private static File ms_rootDir;
    private static NSE ms_instance;

    private final File m_rootDir;
    private final ScanManager m_scanManager;
    private boolean m_running;
    private boolean m_diagnostics;
    private String m_collectorUrl;

    /**
     * Makes the local engine in the directory, which is made when missing.
     */
    public NSE(File rootDir) throws IOException
    {
        super(rootDir, ResourceBundle.getBundle(NSE.class.getName()), System.getProperties(), new VersionInfoUtil());
        if (!rootDir.isDirectory() && !rootDir.mkdirs())
            throw new IOException("The scan engine directory " + rootDir + " cannot be made.");
        m_rootDir = rootDir;
        m_scanManager = ScanManager.getInstance();
        m_scanManager.setRootDir(rootDir);
        synchronized (NSE.class)
        {
            ms_rootDir = rootDir;
            ms_instance = this;
        }
    }

    /**
     * @return the directory of the local engine, or null before one is made.
     */
    public static synchronized File getRootDir()
    {
        return ms_rootDir;
    }

    /**
     * Stops the local engine: its platform stops and its thread ends.
     */
    public static void shutdownServer()
    {
        NSE nse;
        synchronized (NSE.class)
        {
            nse = ms_instance;
            ms_instance = null;
        }
        if (nse != null)
        {
            nse.shutdownPlatform(true);
            synchronized (nse)
            {
                nse.m_running = false;
                nse.notifyAll();
            }
        }
    }

    /**
     * Runs the engine until {@link #shutdownServer()}; those who wait on the engine are woken once it
     * runs.
     */
    @Override
    public void run()
    {
        synchronized (this)
        {
            m_running = true;
            notifyAll();
            while (m_running)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    m_running = false;
                }
            }
        }
    }

    /**
     * @return the manager of the scans of the local engine.
     */
    public ScanManager getScanManager()
    {
        return m_scanManager;
    }

    /**
     * @return the agent key of the embedded collector, or null when it has none.
     */
    public String getAgentKey() throws IOException
    {
        return EmbeddedCollectorUtils.getAgentKey(EmbeddedCollectorUtils.resolveAgentKeyPath(m_rootDir.toPath()));
    }

    /**
     * Starts the collector platform for the collector URL.
     */
    public synchronized void initPlatform(String collectorUrl)
    {
        m_collectorUrl = collectorUrl;
    }

    /**
     * Stops the collector platform.
     *
     * @param force whether to stop without waiting for the platform's work
     */
    public synchronized void shutdownPlatform(boolean force)
    {
        m_collectorUrl = null;
    }

    /**
     * @return the platform's state and its bundles, one a line.
     */
    public synchronized String listBundles()
    {
        StringBuilder text = new StringBuilder(m_collectorUrl == null ? "Platform stopped." : "Platform started for " + m_collectorUrl + ".");
        File[] files = new File(m_rootDir, BUNDLES_DIRECTORY).listFiles((dir, name) -> name.endsWith(".jar"));
        List<String> bundles = new ArrayList<>();
        if (files != null)
        {
            for (File file : files)
                bundles.add(file.getName());
        }
        bundles.sort(null);
        for (String bundle : bundles)
            text.append('\n').append(bundle);
        return text.toString();
    }

    public synchronized void enableDiagnostics()
    {
        m_diagnostics = true;
    }

    public synchronized void disableDiagnostics()
    {
        m_diagnostics = false;
    }

    @Override
    public String getDefinedName()
    {
        return ENGINE_NAME;
    }

    @Override
    public synchronized String getStatus()
    {
        return ScanEngine.getStatusString(m_running ? ScanEngine.STATUS_ACTIVE : ScanEngine.STATUS_UNKNOWN);
    }

    @Override
    public String getEngineType()
    {
        return EngineType.LOCAL.toString();
    }

    /**
     * @return the distinguished name of the engine's certificate, or null when it has none.
     */
    @Override
    public String getDistinguishedName()
    {
        X509Certificate certificate = getCertificate();
        return (certificate == null) ? null : certificate.getSubjectX500Principal().getName();
    }

    /**
     * @return the serial number of the engine's certificate, in hexadecimal, or null when it has
     *         none.
     */
    @Override
    public String getProductSerialNumber()
    {
        X509Certificate certificate = getCertificate();
        return (certificate == null) ? null : certificate.getSerialNumber().toString(16);
    }

    private X509Certificate getCertificate()
    {
        try
        {
            FirstTimeConfigurator configurator = new FirstTimeConfigurator(m_rootDir);
            configurator.configure();
            return configurator.getNSECert();
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
