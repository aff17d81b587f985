package com.belbeno.nex.nsc.report.jasper.template;

import com.belbeno.nex.nsc.report.ReportTemplateID;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Keeps the files of the Jasper report templates: those of each template in a directory named after its
 * ID, under one root directory.
 */
public class JasperTemplateRepository
{
	private final File m_rootDirectory;

	public JasperTemplateRepository(File rootDirectory)
	{
		m_rootDirectory = rootDirectory;
	}

	/**
	 * @return The directory of the files of the template.
	 */
	public File getTemplateDirectory(ReportTemplateID templateID)
	{
		return new File(m_rootDirectory, templateID.getID());
	}

	/**
	 * Writes the files of the package into the directory of the template, keeping the paths of the
	 * package; an entry whose path leads out of the directory is refused.
	 */
	public void save(ReportTemplateID templateID, JarFile jarFile) throws IOException
	{
		Path directory = getTemplateDirectory(templateID).toPath().toAbsolutePath().normalize();
		Files.createDirectories(directory);
		for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements();)
		{
			JarEntry entry = entries.nextElement();
			Path target = directory.resolve(entry.getName()).normalize();
			if (!target.startsWith(directory))
				throw new IOException("The package entry " + entry.getName() + " leads out of the template directory.");
			if (entry.isDirectory())
				Files.createDirectories(target);
			else
			{
				Files.createDirectories(target.getParent());
				try (InputStream input = jarFile.getInputStream(entry))
				{
					Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/**
	 * Deletes the files of the template, if any.
	 */
	public void remove(ReportTemplateID templateID) throws IOException
	{
		Path directory = getTemplateDirectory(templateID).toPath();
		if (!Files.exists(directory))
			return;
		try (Stream<Path> paths = Files.walk(directory))
		{
			for (Path path : (Iterable<Path>)paths.sorted(Comparator.reverseOrder())::iterator)
				Files.delete(path);
		}
	}
}
