package com.belbeno.nex.nsc.report.jasper;

import java.io.File;

import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.fill.JRFileVirtualizer;

/**
 * Makes the virtualizers that swap the pages of large reports to files of a directory while they are
 * filled.
 */
public class FileSystemVirtualizerProvider
{
	/** The pages that a report keeps in memory. */
	private static final int MAX_PAGES_IN_MEMORY = 50;

	private final String m_directory;

	public FileSystemVirtualizerProvider(String directory)
	{
		m_directory = directory;
	}

	/**
	 * @return A new virtualizer; the caller cleans it up once the report is exported.
	 */
	public JRVirtualizer newVirtualizer()
	{
		new File(m_directory).mkdirs();
		return new JRFileVirtualizer(MAX_PAGES_IN_MEMORY, m_directory);
	}
}
