/*
 * Keeps one key store file per silo under a base directory, named from the silo ID plus ".ks", and
 * adds or removes certificates in it. Each change loads the whole store, or a fresh empty one when
 * no file exists yet, edits it in memory and writes the whole store back over the file with an
 * empty password. The add and remove methods are synchronized on the repository instance, so their
 * load-edit-write sequences do not interleave with each other.
 */
package com.belbeno.nexpose.admin;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nexpose.log.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.commons.codec.digest.DigestUtils;

public class ScanKeyStoreFileRepository {
    private File m_baseDir;
    
    public ScanKeyStoreFileRepository(File baseDir) {
        m_baseDir = baseDir;
    }
    
    public KeyStore getKeystore(SiloID siloId) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        Objects.requireNonNull(siloId);
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        
        // This resolves to the same path as getKeystorePath. A missing file is not an error: it
        // yields an empty store, and the first write creates the file.
        File keystoreFile = m_baseDir.toPath().resolve(siloId.getID() + ".ks").toFile();
        if (keystoreFile.exists()) {
            // The password for the key store is an empty char array
            try (FileInputStream input = new FileInputStream(keystoreFile)) {
                keyStore.load(input, new char[0]);
            }
        } else {
            // Initialize new, empty key store
            keyStore.load(null, new char[0]);
        }
        
        return keyStore;
    }
    
    public Path getKeystorePath(SiloID siloId) {
        Objects.requireNonNull(siloId);
        return m_baseDir.toPath().resolve(siloId.getID() + ".ks");
    }
    
    public synchronized List<String> addCertificatesToKeyStore(SiloID siloId, Collection<X509Certificate> certificates) 
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        List<String> hashes = new ArrayList<>();
        // The file is written only once, after the loop. If getEncoded throws partway through, the
        // file on disk stays unchanged.
        KeyStore store = getKeystore(siloId);
        for (X509Certificate certificate : certificates) {
            // The alias is the SHA-1 hex of the certificate's encoded form. Adding the same
            // certificate again replaces its own entry instead of creating a second one, but the
            // returned list still holds one hash per input certificate.
            String hash = DigestUtils.sha1Hex(certificate.getEncoded());
            LoggerConstants.DEFAULT_LOGGER.info("Added certifcate  {}.", hash);
            store.setCertificateEntry(hash, certificate);
            hashes.add(hash);
        }
        store(siloId, store);
        return hashes;
    }

    public synchronized void removeCertificatesFromKeyStore(SiloID siloId, String alias) throws NoSuchAlgorithmException, CertificateException, IOException,
            KeyStoreException, AdministrationServiceException, ScanKeyStoreFileRepositoryException {
        KeyStore store = getKeystore(siloId);
        // An unknown alias leaves the file untouched and is raised as CERTIFICATE_NOT_FOUND rather
        // than being ignored.
        if (store.containsAlias(alias)) {
            store.deleteEntry(alias);
            store(siloId,store);
        } else {
            LoggerConstants.DEFAULT_LOGGER.error("Unable to remove certificate, certificate not present in KeyStore", LogUtils.forSilo(siloId));
            throw new ScanKeyStoreFileRepositoryException(ScanKeyStoreFileRepositoryException.ErrorCode.CERTIFICATE_NOT_FOUND,
                    "Certificate not present in KeyStore");
        }
    }

    private void store(SiloID siloId, KeyStore store) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        Objects.requireNonNull(siloId);
        Path keystorePath = getKeystorePath(siloId);
        // Creates the base directory if needed, so the first write for a silo works even when that
        // directory does not exist yet.
        Files.createDirectories(keystorePath.getParent());
        // FileOutputStream truncates any existing file, so the serialized store fully replaces the
        // old contents.
        try (FileOutputStream output = new FileOutputStream(keystorePath.toFile())) {
            store.store(output, new char[0]);
        }
    }
}
