package com.belbeno.nexpose.datastore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belbeno.query.NoSuchQueryException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The datastore's named queries: read from the query file, overlaid by the database's built-in and
 * own query files, their bind names parsed, and a broken file refused.
 */
class LegacyPreparedStatementFactoryReloadingQueryMapTest
{
    @TempDir
    Path m_dir;

    private void write(String name, String queries) throws IOException
    {
        File file = m_dir.resolve(name).toFile();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("<Queries>" + queries + "</Queries>").getBytes("UTF-8"));
    }

    @Test
    void overlaysTheDatabaseFilesOnTheBaseQueries() throws IOException
    {
        write("queries.xml", "<Query name=\"asset\"><Statement> SELECT * FROM asset WHERE id = :id AND site = :site </Statement></Query>"
            + "<Query name=\"count\"><Statement>SELECT 1</Statement></Query><Query name=\"orphan\"/>");
        write("postgresql/postgresql.xml", "<Query name=\"count\"><Statement>SELECT count(*) FROM asset</Statement></Query>");
        write("postgresql/queries.xml", "<Query name=\"version\"><Statement>SELECT version()</Statement></Query>");

        LegacyPreparedStatementFactoryReloadingQueryMap queries =
            new LegacyPreparedStatementFactoryReloadingQueryMap(m_dir.toFile(), "postgresql", "queries.xml");
        LegacyPreparedStatementFactory asset = queries.get("asset");
        assertEquals("SELECT * FROM asset WHERE id = :id AND site = :site", asset.getStatement());
        assertArrayEquals(new String[] {"id", "site"}, asset.getBindings());
        assertEquals("SELECT count(*) FROM asset", queries.get("count").getStatement());
        assertEquals("SELECT version()", queries.get("version").getStatement());
        assertFalse(queries.contains("orphan"));
        assertThrows(NoSuchQueryException.class, () -> queries.get("orphan"));

        write("broken.xml", "<Query name=\"x\"><Statement>SELECT");
        assertThrows(IOException.class, () -> new LegacyPreparedStatementFactoryReloadingQueryMap(m_dir.toFile(), "postgresql", "broken.xml"));
    }
}
