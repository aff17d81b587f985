package com.belbeno.nexpose.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.log.LoggerConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start-up check for a newer bundled JRE: the newest "_jvm" directory beside the install.
 */
class JVMValidatorTest {

    @TempDir
    Path m_root;

    @Test
    void findsNewestBundledJre() throws IOException {
        for (String dir : new String[] {"_jvm1.8.0_151", "_jvm1.8.0_72", "_jvm1.11.0_2", "_jvm1.11.0_10", "_jvm1.10.9_99", "_jvmbogus"}) {
            Files.createDirectory(m_root.resolve(dir));
        }
        Files.createFile(m_root.resolve("_jvm1.99.0_1"));
        assertEquals("1.11.0_10", JVMValidator.getLatestJREVersion(m_root.toFile()));
    }

    @Test
    void findsNothingWithoutJreDirectories() throws IOException {
        Files.createDirectory(m_root.resolve("nsc"));
        assertNull(JVMValidator.getLatestJREVersion(m_root.toFile()));
    }

    /**
     * Outside the console, the check's report (the console log) has an appender: the class path's
     * log4j.properties.
     */
    @Test
    void logsOutsideTheConsole() {
        assertTrue(org.apache.log4j.Logger.getRootLogger().getAllAppenders().hasMoreElements());
        assertTrue(LoggerConstants.DEFAULT_LOGGER.isInfoEnabled());
    }
}
