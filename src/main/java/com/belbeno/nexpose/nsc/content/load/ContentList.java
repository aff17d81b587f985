package com.belbeno.nexpose.nsc.content.load;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A list that the content ships in the plug-ins configuration directory as NAME.csv: one row a
 * line, the columns separated by commas (the last column may hold commas), blank lines and lines
 * starting with '#' left out. The SHA-256 of the list imported last is kept beside it as
 * NAME.sha256, so an unchanged list is not imported again.
 */
final class ContentList
{
    private final File m_file;
    private final File m_checksumFile;
    private String m_checksum;

    ContentList(File confDir, String name)
    {
        m_file = new File(confDir, name + ".csv");
        m_checksumFile = new File(confDir, name + ".sha256");
    }

    /**
     * @param columns the number of columns of a row.
     * @return the rows of the list, or null when the content has no such list or it is the one
     *         imported last.
     * @throws IOException when the list cannot be read or a row has fewer columns.
     */
    List<String[]> readIfChanged(int columns) throws IOException
    {
        if (!m_file.isFile())
            return null;
        m_checksum = Files.asByteSource(m_file).hash(Hashing.sha256()).toString();
        if (m_checksumFile.isFile() && m_checksum.equals(Files.asCharSource(m_checksumFile, StandardCharsets.UTF_8).read().trim()))
            return null;
        List<String[]> rows = new ArrayList<>();
        int lineNumber = 0;
        for (String line : Files.readLines(m_file, StandardCharsets.UTF_8))
        {
            lineNumber++;
            if (line.trim().isEmpty() || line.trim().startsWith("#"))
                continue;
            String[] row = line.split(",", columns);
            if (row.length < columns)
                throw new IOException(String.format("Line %d of %s has fewer than %d columns.", lineNumber, m_file, columns));
            for (int column = 0; column < row.length; column++)
                row[column] = row[column].trim();
            rows.add(row);
        }
        return rows;
    }

    /**
     * Records the list read last as imported.
     */
    void markImported() throws IOException
    {
        Files.asCharSink(m_checksumFile, StandardCharsets.UTF_8).write(m_checksum);
    }
}
