package com.belbeno.nexpose.nsc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.credential.FIPSMode;
import com.belbeno.credential.cert.KeyStoreManager;
import com.belbeno.nex.system.auth.AuthenticatorRepository;
import com.belbeno.nexpose.scan.ScanDecryptor;
import com.belbeno.nexpose.datastore.DataStoreAuthConfig;
import com.belbeno.nexpose.testdb.ScratchSchema;
import com.belbeno.usermanage.XMLAuthConfig;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.interfaces.RSAPrivateKey;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

/**
 * The console's configuration file, written as the first-time configuration and the settings pages
 * write it and read back at the next start: the database credentials only encrypted, the security
 * blob kept.
 */
class NSCConfigFileTest
{
    @TempDir
    Path m_dir;

    @Test
    void writesAndReadsBackTheConsoleConfiguration() throws Exception
    {
        KeyStoreManager keys = KeyStoreManager.getInstance(false, m_dir.resolve("nsc.ks").toFile(), "changeit".toCharArray());
        X509Certificate cert = (X509Certificate) keys.createCertificate(null, "CN=console-1", null, 2048,
            KeyStoreManager.getDateYearsHence(1), "console-1", FIPSMode.getCryptoMode());
        ScanDecryptor decryptor = new ScanDecryptor(cert, (RSAPrivateKey) keys.getPrivateKey("console-1"));

        NSCConfig config = new NSCConfig("console-1", "NSC-0001", 1700000000000L, 1700000100000L, "postgresql", "nexpose");
        config.addAuthConfig(new XMLAuthConfig("Builtin Administrators"));
        config.addAuthConfig(new DataStoreAuthConfig("Builtin Users"));
        config.getDBConfig().setCredentials("nxpgsql", "pg-s3cret");
        config.setWebServerPort(3781);
        config.setSessionTimeout(900);
        config.setIncrementalScan(true);
        NSC.computeConfigSecurityBlob(config, cert.getPublicKey());

        String file = new NSCConfigExporter(decryptor, cert).export(config, true);
        assertFalse(file.contains("pg-s3cret"), file);
        String shown = NSCConfigExporter.getExportString(config, cert);
        assertFalse(shown.contains("<sanity>"), shown);

        NSCConfigImporter importer = new NSCConfigImporter(cert, decryptor);
        importer.parse(new ByteArrayInputStream(file.getBytes(StandardCharsets.UTF_8)));
        NSCConfig read = importer.getConfig();

        assertEquals("console-1", read.getName());
        assertEquals("NSC-0001", read.getSerialNumber());
        assertEquals(1700000000000L, read.getInstallDate());
        assertEquals(3781, read.getWebServerPort());
        assertEquals(900, read.getSessionTimeout());
        assertTrue(read.getIncrementalScan());
        assertEquals("nexpose", read.getDBConfig().getCatalog());
        assertEquals("nxpgsql", read.getDBConfig().getUser());
        assertEquals("pg-s3cret", read.getDBConfig().getUserPassword());
        assertArrayEquals(config.getSecurityBlob(), read.getSecurityBlob());
        List<String> authenticators = new ArrayList<>();
        read.getAuthConfigs().forEach(auth -> authenticators.add(auth.getAuthName()));
        assertEquals(List.of("Builtin Administrators", "Builtin Users"), authenticators);
    }

    /**
     * The start stores the configuration's authentication sources, numbered in its order, as the XML API
     * lists them and the users' configurations name them; a restart stores none again.
     */
    @Test
    void startStoresTheAuthenticationSourcesOnce() throws Exception
    {
        NSCConfig config = new NSCConfig("console-1", "NSC-0001", 1700000000000L, 1700000100000L, "postgresql", "nexpose");
        config.addAuthConfig(new XMLAuthConfig("Builtin Administrators"));
        config.addAuthConfig(new DataStoreAuthConfig("Builtin Users"));
        try (ScratchSchema schema = new ScratchSchema("nsc_auth_sources_test"); Connection conn = schema.getDataSource().getConnection())
        {
            NSC.storeAuthSources(conn, config.getAuthConfigs());
            NSC.storeAuthSources(conn, config.getAuthConfigs());
            AuthenticatorRepository repository = new AuthenticatorRepository().setDataSource(schema.getDataSource())
                .setQueries(schema.queries("authenticators.xml"));
            assertEquals(List.of("1 XML Builtin Administrators", "2 DataStore Builtin Users"), repository.getAuthenticators().stream()
                .map(a -> a.getID().getID() + " " + a.getAuthenticatorType() + " " + a.getAuthenticatorName()).collect(Collectors.toList()));
            assertEquals(1, repository.getAuthenticator("Builtin Administrators").getID().getID());
        }
    }

    @Test
    void refusesAConfigurationWithoutItsIdentity()
    {
        for (String root : List.of("<NeXposeSecurityConsole sn=\"1\" installed=\"1\" lastModified=\"1\"/>",
            "<NeXposeSecurityConsole name=\"c\" installed=\"1\" lastModified=\"1\"/>",
            "<NeXposeSecurityConsole name=\"c\" sn=\"1\" lastModified=\"1\"/>"))
        {
            NSCConfigImporter importer = new NSCConfigImporter(null, null);
            assertThrows(SAXException.class, () -> importer.parse(new ByteArrayInputStream(root.getBytes(StandardCharsets.UTF_8))), root);
        }
    }
}
