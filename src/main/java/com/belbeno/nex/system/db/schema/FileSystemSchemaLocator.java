package com.belbeno.nex.system.db.schema;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Finds the SQL scripts of the schemas in a directory, such as shared/sql/postgresql.
 */
public class FileSystemSchemaLocator
{
	private final File m_rootDir;

	/**
	 * @param rootDir The directory of the scripts.
	 */
	public FileSystemSchemaLocator(File rootDir)
	{
		m_rootDir = rootDir;
	}

	/**
	 * @param name The name of a script in the directory.
	 * @return A reader of the script, or null where the directory does not hold it.
	 */
	public Reader getScript(String name) throws IOException
	{
		File script = new File(m_rootDir, name);
		return script.isFile() ? new InputStreamReader(new FileInputStream(script), StandardCharsets.UTF_8) : null;
	}
}
