package com.belbeno.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.belbeno.nexpose.search.SearchFileStore;

/**
 * Search result files are kept inside the store's directory, and a zip's entries inside the directory it is extracted to.
 */
class IOToolsTest
{
    @TempDir
    Path m_root;

    @Test
    void entriesStayUnderTheStoreAndEscapesAreRefused() throws IOException
    {
        SearchFileStore store = new SearchFileStore(m_root.toFile(), null);
        File entry = store.createNewEntry("found/passwd.txt", 10);
        assertTrue(entry.isFile());
        assertEquals(m_root.toFile().getCanonicalFile(), entry.getParentFile().getParentFile());

        assertThrows(IOException.class, () -> store.createNewEntry("../../outside.txt", 10));
        assertTrue(!new File(m_root.toFile(), "../../outside.txt").getCanonicalFile().exists());
    }

    /**
     * A scan's zip, as ScanExporter writes it and POST /data/scan/import reads it: the top files
     * and the results directory are extracted, other directories left out.
     */
    @Test
    void unzipsTheTopFilesAndTheChosenDirectories() throws IOException
    {
        File zip = m_root.resolve("scan.zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath())))
        {
            for (String name : new String[] {"scan.properties", "results/10.0.0.1.xml", "other/x"})
            {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        File target = m_root.resolve("scan").toFile();
        IOTools.safeUnzip(zip, target, java.util.Collections.singletonList("results"));
        assertTrue(new File(target, "scan.properties").isFile());
        assertTrue(new File(target, "results/10.0.0.1.xml").isFile());
        assertTrue(!new File(target, "other").exists());
    }
}
