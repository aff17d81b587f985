package com.belbeno.nexpose.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ListResourceBundle;
import java.util.Properties;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The IDs that the console reports to the update service: product and JRE IDs tagged with the
 * platform and architecture, the content ID as stored.
 */
class ProductIDTest {

    @TempDir
    Path m_root;

    private static ResourceBundle bundle(String versionID, String contentID, String jreID) {
        return new ListResourceBundle() {
            @Override
            protected Object[][] getContents() {
                return new Object[][] {{"VersionID", versionID}, {"ContentID", contentID}, {"JreID", jreID}};
            }
        };
    }

    private static Properties system(String osName, String osArch) {
        Properties system = new Properties();
        if (osName != null) {
            system.setProperty("os.name", osName);
        }
        system.setProperty("os.arch", osArch);
        return system;
    }

    @Test
    void tagsProductAndJreIDsWithPlatform() {
        long[] ids = ProductID.getProductIDs(system("Linux", "amd64"), bundle("5", "77", "3"), m_root.toFile(), null);
        assertArrayEquals(new long[] {0x0001100000000005L, 77L, 0x0001100000000003L}, ids);
        assertEquals(5L, ProductID.getVersionID(ids[0]));

        assertEquals(5L, ProductID.getProductID(system("Windows 10", "x86"), bundle("5", "77", "3"), m_root.toFile(), UpdateType.PRODUCT));
        assertEquals(0x0002000000000005L, ProductID.getProductID(system("SunOS Solaris", ""), bundle("5", "77", "3"), m_root.toFile(), UpdateType.PRODUCT));
        assertEquals(UpdateType.JRE, UpdateType.getType(bundle("5", "77", "3"), 3L));
    }

    @Test
    void unknownPlatformIsTakenFromTheInstalledScripts() throws IOException {
        File root = m_root.toFile();
        assertEquals(0xFFFF000000000005L, ProductID.getProductID(system(null, ""), bundle("5", "1", "1"), root, UpdateType.PRODUCT));
        Files.createFile(m_root.resolve("server.sh"));
        assertEquals(0x0001000000000005L, ProductID.getProductID(system("Plan9", ""), bundle("5", "1", "1"), root, UpdateType.PRODUCT));
        Files.createFile(m_root.resolve("server.bat"));
        assertEquals(5L, ProductID.getProductID(system("Plan9", ""), bundle("5", "1", "1"), root, UpdateType.PRODUCT));
    }

    @Test
    void unreadableIDLeavesItAndTheLaterOnesInvalid() {
        File root = m_root.toFile();
        assertArrayEquals(new long[] {5L, -1L, -1L},
                ProductID.getProductIDs(system("Windows", "x86"), bundle("5", "n/a", "3"), root, "test"));
        long[] none = ProductID.getProductIDs(system("Windows", "x86"), bundle("bad", "77", "3"), root, "test");
        assertEquals(-1L, none[0]);
        assertEquals(-1L, none[1]);
        assertEquals(-1L, none[none.length - 1]);
    }
}
