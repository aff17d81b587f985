/*
 * Writes and serves the JavaScript feature set file that the UI loads: one global copy under the
 * document root and one copy per silo under that silo's tenant root. Each silo has a
 * ReentrantReadWriteLock in a static map. newSiloID must register that lock before
 * createFeatureSetFile or getSiloFeatureSetFile is used for the silo, and removeSiloID takes it
 * out again. Lookups check for the file under the read lock and rebuild it under the write lock;
 * write builds the file in a temp file and renames it into place. The global file is guarded by
 * the map's own monitor instead of a read-write lock.
 */
package com.belbeno.nexpose.nsc.web.feature;

import com.belbeno.contracts.Contracts;
import com.belbeno.editions.IFeatureSet;
import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.editions.FeatureSetException;
import com.belbeno.nexpose.editions.SiloFeatureSet;
import com.belbeno.nexpose.nsc.http.FeatureSetExporter;
import com.belbeno.nexpose.nsc.http.IVirtualHost;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This class maintains a custom feature set file used by the UI.
 */
public class FeatureSetService {
    /**
     * Static, so the static methods and every instance share the same locks, with one lock for
     * each registered silo.
     */
    private static ConcurrentHashMap<SiloID, ReentrantReadWriteLock> ms_rwLocks = new ConcurrentHashMap<>();

    private IVirtualHost m_virtualHost;

    /**
     * Must be called before getFeatureSetFile or getSiloFeatureSetFile, both of which read
     * m_virtualHost.
     */
    public void setVirtualHost(IVirtualHost vhost) {
        m_virtualHost = Contracts.nonNullValue(vhost, "virtual host");
    }

    public static void newSiloID(SiloID id, IVirtualHost vhost, boolean populate) throws FeatureSetException {
        // putIfAbsent keeps a lock that is already registered, so registering a silo twice does
        // not replace a lock other threads may be holding.
        ms_rwLocks.putIfAbsent(id, new ReentrantReadWriteLock());

        // When populate is false, the file is created lazily on the first getSiloFeatureSetFile
        // call.
        if (populate) {
            try {
                createFeatureSetFile(id, vhost);
            } catch (IOException e) {
                throw new FeatureSetException(e);
            }
        }
    }

    public static void removeSiloID(SiloID id, IVirtualHost vhost) throws FeatureSetException, IOException {
        // The lock is removed from the map first, so later createFeatureSetFile calls for this
        // silo throw IllegalStateException instead of recreating the file. Taking its write lock
        // still waits for threads that obtained the lock before removal.
        ReentrantReadWriteLock lock = ms_rwLocks.remove(id);
        lock.writeLock().lock();
        try {
            File scriptsDir = new File(vhost.getTenantRoot(id), "scripts");
            File customFeatureFile = new File(scriptsDir, "nexpose-features.js");
            // A file that does not exist is not an error; only a file that exists and cannot be
            // deleted is.
            if (customFeatureFile.exists() && !customFeatureFile.delete()) {
                throw new FeatureSetException("Failed to remove the existing feature set file.");
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public static File createFeatureSetFile(SiloID id, IVirtualHost vhost) throws FeatureSetException, IOException {
        File scriptsDir = new File(vhost.getTenantRoot(id), "scripts");
        File customFeatureFile = new File(scriptsDir, "nexpose-features.js");
        ReentrantReadWriteLock featureSetLock = null;
        try {
            featureSetLock = ms_rwLocks.get(id);
            // The silo must already be registered through newSiloID.
            if (null == featureSetLock) {
                throw new IllegalStateException("Silo " + id.getID() + " is not available");
            }
            featureSetLock.writeLock().lock();
            // The old file is deleted before the rewrite, so the rename in write meets no existing
            // target. The return value is not checked, because write reports any later failure
            // itself.
            customFeatureFile.delete();
            if (!scriptsDir.exists() && !scriptsDir.mkdirs()) {
                throw new RuntimeException("Could not create custom featureSet directory " + scriptsDir.getName());
            }
            return write(id, customFeatureFile, vhost);
        } finally {
            // Unlocks only when a lock was found; on the IllegalStateException path no lock was
            // taken.
            if (null != featureSetLock) {
                featureSetLock.writeLock().unlock();
            }
        }
    }

    public File getFeatureSetFile() throws FeatureSetException {
        File scriptsDir = new File(m_virtualHost.getDocumentRoot(), "scripts");
        File customFeatureFile = new File(scriptsDir, "nexpose-features.js");
        // Synchronizing on the map makes the global file's exists-check and write one step, so two
        // callers cannot write it at the same time.
        synchronized (ms_rwLocks) {
            if (customFeatureFile.exists()) {
                return customFeatureFile;
            } else {
                return write(null, customFeatureFile, m_virtualHost);
            }
        }
    }

    public File getSiloFeatureSetFile(SiloID id) throws IOException, FeatureSetException {
        ReentrantReadWriteLock lock = ms_rwLocks.get(id);
        lock.readLock().lock();
        try {
            File scriptsDir = new File(m_virtualHost.getTenantRoot(id), "scripts");
            File customFeatureFile = new File(scriptsDir, "nexpose-features.js");
            // On the common path the file already exists and is returned while only the shared
            // read lock is held, so concurrent readers do not block each other.
            if (customFeatureFile.exists()) {
                return customFeatureFile;
            }
        } finally {
            lock.readLock().unlock();
        }
        // the read lock must be released first, since creating the file takes the write lock
        return createFeatureSetFile(id, m_virtualHost);
    }

    /**
     * Write the feature set to a file
     */
    private static File write(SiloID id, File customFeatureFile, IVirtualHost vhost) throws FeatureSetException {
        FileWriter fileWriter = null;
        BufferedFormattedWriter bufferedWriter = null;
        IFeatureSet featureSet;
        // A null id selects the global feature set; any other id selects that silo's feature set.
        if (id == null) {
            featureSet = FeatureSet.getFeatureSet();
        } else {
            featureSet = SiloFeatureSet.getSiloFeatureSet(id);
        }

        try {
            // The export goes into a temp file in the web temp root and is renamed afterwards, so
            // the target path only ever receives a fully written file.
            File tempFile = File.createTempFile("temp-features", ".js", vhost.getWebTempRoot());
            try {
                fileWriter = new FileWriter(tempFile);
                bufferedWriter = new BufferedFormattedWriter(fileWriter);
                FeatureSetExporter exporter = new FeatureSetExporter();
                exporter.export(bufferedWriter, featureSet);
            } finally {
                // Close errors are propagated, so the rename below does not run.
                try {
                    if (bufferedWriter != null) {
                        bufferedWriter.close();
                    }
                } finally {
                    bufferedWriter = null;
                }
            }

            if (!tempFile.renameTo(customFeatureFile))
                throw new IOException("Could not rename to feature set file.");
            return customFeatureFile;
        } catch (Throwable e) {
            customFeatureFile.delete();
            throw new FeatureSetException("Could not write feature set file.", e);
        } finally {
            bufferedWriter = null;
        }
    }
}
