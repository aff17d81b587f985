package com.belbeno.nexpose.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The installer on this system, from a zip whose initdb keeps its Unix mode: the files are unzipped
 * executable, and initdb runs on the data directory (the service user and system service left out).
 */
class PostgresInstallerTest
{
    @TempDir
    Path m_dir;

    @Test
    void unzipsAndRunsInitdb() throws Exception
    {
        File zip = m_dir.resolve("postgres.zip").toFile();
        try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(zip))
        {
            ZipArchiveEntry initdb = new ZipArchiveEntry("pgsql/bin/initdb");
            initdb.setUnixMode(0100755);
            out.putArchiveEntry(initdb);
            out.write("#!/bin/sh\necho \"$@\" > initdb.args\n".getBytes(StandardCharsets.UTF_8));
            out.closeArchiveEntry();
        }
        File initScript = Files.write(m_dir.resolve("nxpgsql.init"), "#!/bin/sh\n".getBytes(StandardCharsets.UTF_8)).toFile();
        Path install = m_dir.resolve("nxpgsql");
        String user = System.getProperty("user.name");

        PostgresInstaller installer = PostgresInstaller.createInstaller(install.toFile(), zip, initScript, user, "secret", null);
        installer.setInstallSystemService(false);
        installer.run();

        assertTrue(Files.isExecutable(install.resolve("pgsql/bin/initdb")));
        String args = new String(Files.readAllBytes(install.resolve("initdb.args")), StandardCharsets.UTF_8).trim();
        assertTrue(args.contains("-U " + user + " -A md5 --pwfile "), args);
        assertTrue(args.endsWith("-D " + install.toRealPath().resolve("nxpdata") + " -d"), args);
        assertFalse(Files.exists(install.resolve("db_password")));
        assertTrue(Files.exists(install.resolve("nxpdata/nxpgsql.log")));
        assertEquals("secret", PostgresInstaller.getInstalledPassword());
    }
}
