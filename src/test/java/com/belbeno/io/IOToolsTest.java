package com.belbeno.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.belbeno.nexpose.search.SearchFileStore;

/**
 * Search result files are kept inside the store's directory.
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
}
