package com.belbeno.nexpose.nsc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belbeno.auth.UserCredentials;
import com.belbeno.credential.CryptoModes.Mode;
import com.belbeno.credential.cert.KeyStoreManager;
import com.belbeno.nexpose.scan.ScanDecryptor;
import com.belbeno.scheduler.Repeater;
import com.belbeno.scheduler.ScheduleType;
import com.belbeno.updater.HttpProxyUpdateTransportConfig;

import java.io.File;
import java.io.StringReader;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

/**
 * The auto-update settings of conf/nsc.xml: the schedule taken only from under AutoUpdate, and a
 * configuration without the built-in authenticator refused; the proxy's credentials encrypted for the
 * console's certificate, in the form that the console decrypts.
 */
class NSCConfigImporterTest
{
    private static final String AUTHENTICATORS = "<Authentication><XMLAuthenticator name=\"Builtin\" enabled=\"1\"/>"
        + "<DataStoreAuthenticator name=\"Store\" enabled=\"1\"/></Authentication>";

    private static NSCConfig read(String content) throws Exception
    {
        NSCConfigImporter importer = new NSCConfigImporter(null, null);
        importer.parse(new StringReader("<NeXposeSecurityConsole name=\"console\" sn=\"SN-1\" installed=\"1\" lastModified=\"2\">"
            + content + "</NeXposeSecurityConsole>"));
        return importer.getConfig();
    }

    @Test
    void readsTheUpdateScheduleAndRequiresTheBuiltInAuthenticator() throws Exception
    {
        NSCConfig config = read(AUTHENTICATORS + "<AutoUpdate enabled=\"1\" method=\"http\"><Schedules>"
            + "<Schedule type=\"daily\" interval=\"1\" start=\"20300601T020000000\" enabled=\"0\"/></Schedules></AutoUpdate>");
        assertFalse(config.getUpdateConfig().isDisabled());
        Repeater schedule = config.getUpdateConfig().getSchedule().firstRepeater();
        assertEquals(ScheduleType.DAILY, ScheduleType.parseCode(schedule.getScheduleType()));
        assertEquals(Instant.parse("2030-06-01T02:00:00Z"), schedule.getStartTime().toInstant());
        assertFalse(schedule.isEnabled());

        // a schedule elsewhere is not the update schedule, which then stays the default one
        assertNotEquals(Instant.parse("2030-06-01T02:00:00Z"), read(AUTHENTICATORS + "<AutoUpdate enabled=\"1\" method=\"http\"/><Schedules>"
            + "<Schedule type=\"daily\" interval=\"1\" start=\"20300601T020000000\"/></Schedules>").getUpdateConfig().getSchedule().firstRepeater()
            .getStartTime().toInstant());
        assertThrows(SAXException.class, () -> read("<Authentication><DataStoreAuthenticator name=\"Store\" enabled=\"1\"/></Authentication>"));
    }

    private static UserCredentials readProxyCredentials(NSCConfigImporter importer, ScanDecryptor decryptor, String credentials) throws Exception
    {
        importer.parse(new StringReader("<NeXposeSecurityConsole name=\"console\" sn=\"SN-1\" installed=\"1\" lastModified=\"2\">"
            + AUTHENTICATORS + "<AutoUpdate enabled=\"1\" method=\"http\"><proxy host=\"127.0.0.1\" port=\"8080\">" + credentials
            + "</proxy></AutoUpdate></NeXposeSecurityConsole>"));
        return (UserCredentials) decryptor.decrypt(((HttpProxyUpdateTransportConfig) importer.getConfig().getUpdateConfig()
            .getTransportConfig((byte) 4)).getCredentials());
    }

    @Test
    void encryptsTheProxyCredentialsSoThatTheConsoleReadsThemBack(@TempDir File dir) throws Exception
    {
        KeyStoreManager keys = KeyStoreManager.getInstance(false, new File(dir, "nsc.ks"), "changeit".toCharArray());
        X509Certificate cert = (X509Certificate) keys.createCertificate(null, "CN=console", null, 2048, KeyStoreManager.getDateYearsHence(1),
            "console", Mode.STANDARD);
        ScanDecryptor decryptor = new ScanDecryptor(cert, (RSAPrivateKey) keys.getPrivateKey("console"));

        NSCConfigImporter importer = new NSCConfigImporter(cert, decryptor);
        UserCredentials first = readProxyCredentials(importer, decryptor, "<credentials userid=\"svc\" password=\"pa55\"/>");
        assertEquals("pa55", first.getPassword());
        String blob = ((HttpProxyUpdateTransportConfig) importer.getConfig().getUpdateConfig().getTransportConfig((byte) 4))
            .getCredentials().toSecurityBlob();

        // a new user ID over the stored blob keeps the password that the blob holds
        UserCredentials renamed = readProxyCredentials(new NSCConfigImporter(cert, decryptor), decryptor,
            "<credentials userid=\"renamed\">" + blob + "</credentials>");
        assertEquals("renamed", renamed.getUserId());
        assertEquals("pa55", renamed.getPassword());
    }
}
