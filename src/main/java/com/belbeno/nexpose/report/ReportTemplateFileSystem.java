package com.belbeno.nexpose.report;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.report.ReportTemplateID;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Manages the storage of report template files on disk in an organized structure.
 */
public class ReportTemplateFileSystem
{
  private static final String CUSTOM = "custom";
  private static final String BUILTIN = "builtin";
  private static final String GLOBAL = "global";
  private static final String SILO = "silo";
  /**
   * The ** wildcard crosses directory boundaries, so this matches any path ending in ".nrt" at any
   * depth of the walked tree. Both finders ignore all other files.
   */
  private static PathMatcher MS_REPORT_TEMPLATE_MATCHER = FileSystems.getDefault().getPathMatcher("glob:**.{nrt}");

  /**
   * Set by setReportTemplateDirectory. Every other public method resolves against it and throws
   * NullPointerException if it was never set.
   */
  private Path m_baseReportTemplatePath;

  public void setReportTemplateDirectory(final File reportTemplateDirectory)
  {
    m_baseReportTemplatePath = reportTemplateDirectory.toPath();
  }

  /**
   * Checks to see if the given report template id is a built in report template.
   *
   * @param reportTemplateID {@link com.belbeno.nex.nsc.report.ReportTemplateID} The report template id to check
   * @return A boolean of whether it's a built in report template.
   * @throws IOException
   */
  public boolean isBuiltinReportTemplate(ReportTemplateID reportTemplateID) throws IOException
  {
    //To check to see if a file exists with a particular name, you have to walk the file tree no matter where it is.
    FileNameFinder fileNameFinder = new FileNameFinder(reportTemplateID);
    Files.walkFileTree(getBuiltInPath(), fileNameFinder);
    return fileNameFinder.getFoundPath() != null;
  }

  /**
   * Checks to see if the given report template id is a global report template.
   *
   * @throws IOException
   */
  public boolean isGlobalReportTemplate(ReportTemplateID reportTemplateID) throws IOException
  {
    //To check to see if a file exists with a particular name, you have to walk the file tree no matter where it is.
    FileNameFinder fileNameFinder = new FileNameFinder(reportTemplateID);
    Files.walkFileTree(getGlobalPath(), fileNameFinder);
    return fileNameFinder.getFoundPath() != null;
  }

  /**
   * Removes a report template from the global template store.
   *
   * A global report template is directly mapped to a file on the disk.
   *
   * @param reportTemplateID {@link com.belbeno.nex.nsc.report.ReportTemplateID} The id of the gloabl report template to remove.
   * @throws IOException
   */
  public void removeGlobalReportTemplate(final ReportTemplateID reportTemplateID) throws IOException
  {
    // To check to see if a file exists with a particular name, you have to walk the file tree no matter where it is.
    final FileNameFinder fileNameFinder = new FileNameFinder(reportTemplateID);
    Files.walkFileTree(getGlobalPath(), fileNameFinder);
    // Only the first match is deleted. Another file with the same id in a different subdirectory
    // stays and will be found by later lookups.
    if (fileNameFinder.getFoundPath() != null)
    {
      Files.delete(fileNameFinder.getFoundPath());
    }
    else
    {
      throw new IOException("No file exists for global report template " + reportTemplateID);
    }
  }

  /**
   * Removes the report template from the silo report template store.
   *
   * A silo report template is directly mapped to a file on the disk.
   *
   * @param siloID {@link SiloID} The id of the silo which the report template is associated with.
   * @param reportTemplateID {@link ReportTemplateID} The id of the report template to remove.
   * @throws IOException
   */
  public void removeSiloReportTemplate(SiloID siloID, ReportTemplateID reportTemplateID) throws IOException
  {
    //To check to see if a file exists with a particular name, you have to walk the file tree.
    FileNameFinder fileNameFinder = new FileNameFinder(reportTemplateID);
    Files.walkFileTree(getSiloPath(siloID), fileNameFinder);
    if (fileNameFinder.getFoundPath() != null)
    {
      Files.delete(fileNameFinder.getFoundPath());
    }
    else
    {
      throw new IOException("No file exists for silo report template " + reportTemplateID);
    }
  }

  /**
   * Creates the global report template on disk.
   *
   * A global report template is directly mapped to a file on the disk.
   *
   * @param template {@link ReportTemplate} The report template to create a resource for.
   * @throws IOException If any error occurs when saving report.
   */
  public void createGlobalReportTemplate(ReportTemplate template) throws IOException
  {
    // To check to see if a file exists with a particular name, you have to walk the file tree no matter where it is.
    final FileNameFinder fileNameFinder = new FileNameFinder(template.getID());
    final Path basePath = getGlobalPath();
    Files.walkFileTree(basePath, fileNameFinder);
    // The existence check walks subdirectories too, so a matching file nested anywhere under
    // global blocks creation. The new file always goes directly in the global directory.
    // CREATE_NEW still fails with FileAlreadyExistsException if the file appears between the walk
    // and the write.
    if (fileNameFinder.getFoundPath() == null)
    {
      // The file name is the id's string form plus ".nrt". Lookups rebuild the id from that name,
      // so the two must round-trip for the template to be found again.
      writeReportTemplate(template, basePath.resolve(template.getID() + ".nrt"), StandardOpenOption.CREATE_NEW);
    }
    else
    {
      throw new IOException("A template already exists for global report template " + template.getID());
    }
  }

  /**
   * Updates the global report template on disk.
   *
   * A global report template is directly mapped to a file on the disk.
   *
   * @param template {@link ReportTemplate} The report template to create a resource for.
   * @throws IOException If any error occurs when saving report.
   */
  public void updateGlobalReportTemplate(ReportTemplate template) throws IOException
  {
    //To check to see if a file exists with a particular name, you have to walk the file tree no matter where it is.
    FileNameFinder fileNameFinder = new FileNameFinder(template.getID());
    Files.walkFileTree(getGlobalPath(), fileNameFinder);

    if (fileNameFinder.getFoundPath() != null)
    {
      // The file is rewritten where it was found, possibly in a subdirectory. TRUNCATE_EXISTING
      // drops old bytes that a shorter export would leave behind. Without CREATE, a file removed
      // since the walk makes this throw NoSuchFileException.
      writeReportTemplate(template, fileNameFinder.getFoundPath(), StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
    }
    else
    {
      throw new IOException("Unable to update global report template " + template.getID());
    }
  }

  /**
   * Gets a global report template from the disk. This is mapped based on id on the disk.
   *
   * A global report template is directly mapped to a file on the disk.
   *
   * This method returns null if no report template is found.
   *
   * @param templateID {@link ReportTemplateID} The id of the report template to retrieve.
   * @return {@link ReportTemplate} The report template with the id, or null if none was found.
   * @throws IOException if any error occurs while retrieving report.
   */
  public ReportTemplate getGlobalReportTemplate(ReportTemplateID templateID) throws IOException
  {
    //We use the report template finder to retrieve the report template.
    ReportTemplateFinder templateFinder = new ReportTemplateFinder(templateID);
    // Global is walked first, so a global file whose name matches a builtin id shadows the builtin
    // one. The same finder is reused for the builtin walk, which works because that walk only runs
    // when the first one collected nothing.
    Files.walkFileTree(getGlobalPath(), templateFinder);
    //First search the global report templates
    if (templateFinder.getReportTemplate() != null)
    {
      return templateFinder.getReportTemplate();
    }
    //If not found search the built-in report templates
    Files.walkFileTree(getBuiltInPath(), templateFinder);
    return templateFinder.getReportTemplate();
  }

  /**
   * Gets a silo report template from disk. This is mapped based on the passed silo.
   *
   * A silo report template is directly mapped to a file on the disk.
   *
   * This method returns null if no report template is found.
   *
   * @param siloID {@link SiloID} The id of the silo for the report template.
   * @param templateID {@link ReportTemplateID} The id of the report template to retrieve.
   * @return {@link ReportTemplate} The report template with the id, or null if none was found.
   * @throws IOException
   */
  public ReportTemplate getSiloReportTemplate(SiloID siloID, ReportTemplateID templateID) throws IOException
  {
    ReportTemplateFinder templateFinder = new ReportTemplateFinder(templateID);
    Files.walkFileTree(getSiloPath(siloID), templateFinder);
    // Silo lookups do not fall back to global or builtin templates.
    return templateFinder.getReportTemplate();
  }

  /**
   * Updates a silo report template.
   *
   * A silo report template is directly mapped to a file on the disk.
   *
   * @param siloID {@link SiloID} The silo ID to update.
   * @param template {@link ReportTemplate} The report template to update
   * @throws IOException If an error occurs when updating a report template.
   */
  public void updateSiloReportTemplate(SiloID siloID, ReportTemplate template) throws IOException
  {
    //To check to see if a file exists with a particular name, you have to walk the file tree.
    FileNameFinder fileNameFinder = new FileNameFinder(template.getID());
    Files.walkFileTree(getSiloPath(siloID), fileNameFinder);
    if (fileNameFinder.getFoundPath() != null)
    {
      // Same in-place rewrite as the global update: the file is truncated at the found path and
      // never created.
      writeReportTemplate(template, fileNameFinder.getFoundPath(), StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
    }
    else
    {
      throw new IOException("No silo report template exists for " + template.getID());
    }
  }

  /**
   * Creates a new silo report template.
   *
   * A silo report template is directly mapped to a file on the disk.
   *
   * @param siloID {@link SiloID} The silo ID to add the report template to.
   * @param template {@link ReportTemplate} The report template to add.
   * @throws IOException If an error occurs when saving new report template.
   */
  public void createSiloReportTemplate(SiloID siloID, ReportTemplate template) throws IOException
  {
    //To check to see if a file exists with a particular name, you have to walk the file tree no matter where it is.
    FileNameFinder fileNameFinder = new FileNameFinder(template.getID());
    Path siloPath = getSiloPath(siloID);
    Files.walkFileTree(siloPath, fileNameFinder);
    if (fileNameFinder.getFoundPath() == null)
    {
      // As with global creation, the duplicate check covers nested directories but the file is
      // written directly in the silo directory, and CREATE_NEW refuses to overwrite.
      writeReportTemplate(template, siloPath.resolve(template.getID() + ".nrt"), StandardOpenOption.CREATE_NEW);
    }
    else
    {
      throw new IOException("A template already exists for silo report template " + template.getID());
    }
  }

  /**
   * Retrieves a list of all the global report templates which are not silo specific. This also includes built in global report templates.
   *
   * @return A collection of the all the global report templates.
   * @throws IOException If an exception occurs when retrieving global report templates.
   */
  public Collection<ReportTemplate> getGlobalReportTemplates() throws IOException
  {
    ReportTemplateFinder finder = new ReportTemplateFinder();
    Files.walkFileTree(getGlobalPath(), finder);
    // Both trees feed one list, global entries first. An id present in both trees appears twice,
    // as nothing removes duplicates.
    Files.walkFileTree(getBuiltInPath(), finder);
    return finder.getReportTemplates();
  }

  /**
   * Retrieves a list of all the silo report templates for the given silo.
   *
   * @param siloID {@link SiloID} The silo to search for report templates.
   * @return All the report templates available for the given silo.
   * @throws IOException
   */
  public Collection<ReportTemplate> getSiloReportTemplates(SiloID siloID) throws IOException
  {
    ReportTemplateFinder finder = new ReportTemplateFinder();
    Files.walkFileTree(getSiloPath(siloID), finder);
    return finder.getReportTemplates();
  }

  /**
   * Retrieves the folder where the passed template resources should be stored. This is bound by the id and scope of the
   * report template.
   *
   * @param siloID {@link SiloID} The id of the silo for the report template.
   * @param templateID {@link ReportTemplateID} The id of the report template
   * @return {@link File} The folder where the template resources should be stored.
   */
  public File getTemplateResourceDirectory(SiloID siloID, ReportTemplateID templateID) throws IOException
  {
    //Find out what type of template, we are dealing with.
    if (isBuiltinReportTemplate(templateID))
    {
      // Precedence here is builtin, then global, then silo, while getGlobalReportTemplate reads
      // global before builtin. An id that exists nowhere still falls to the silo directory, which
      // getSiloPath creates.
      return getBuiltInPath().toFile();
    }
    else if (isGlobalReportTemplate(templateID))
    {
      return getGlobalPath().toFile();
    }
    else
    {
      return getSiloPath(siloID).toFile();
    }
  }

  /**
   * Getting the path to store silo specific report templates in.
   *
   * This will create the directory if it does not exist.
   *
   * @throws IOException
   */
  private Path getSiloPath(SiloID siloID) throws IOException
  {
    Path basicSiloPath = m_baseReportTemplatePath.resolve("custom").resolve("silo").resolve(siloID.getID());
    // A regular file sitting where the directory belongs is renamed aside, to "default-file"
    // followed by the current time in milliseconds inside custom/silo. The directory is then
    // created in its place. createDirectories also makes custom and custom/silo when they are
    // missing.
    if (!Files.exists(basicSiloPath))
    {
      Files.createDirectories(basicSiloPath);
    }
    else if (!Files.isDirectory(basicSiloPath))
    {
      LoggerConstants.DEFAULT_LOGGER.warn("Detected a file {} which should be a directory. Renaming file to create directory.", basicSiloPath);
      Files.move(basicSiloPath, basicSiloPath.getParent().resolve("default-file" + System.currentTimeMillis()));
      Files.createDirectories(basicSiloPath);
    }
    return basicSiloPath;
  }

  /**
   * Getting the path to store global report templates in.
   *
   * This will create the directory if it does not exist.
   *
   * @throws IOException
   */
  private Path getGlobalPath() throws IOException
  {
    Path basicGlobalPath = m_baseReportTemplatePath.resolve("custom").resolve("global");
    if (!Files.exists(basicGlobalPath))
    {
      Files.createDirectories(basicGlobalPath);
    }
    else if (!Files.isDirectory(basicGlobalPath))
    {
      // Same recovery as for silo directories, with the displaced file renamed to "global-file"
      // plus milliseconds inside custom.
      LoggerConstants.DEFAULT_LOGGER.warn("Detected a file {} which should be a directory. Renaming file to create directory.", basicGlobalPath);
      Files.move(basicGlobalPath, basicGlobalPath.getParent().resolve("global-file" + System.currentTimeMillis()));
      Files.createDirectories(basicGlobalPath);
    }
    return basicGlobalPath;
  }

  /**
   * Getting the location of where built in report templates are stored.
   *
   * @return The path of built in report templates.
   */
  private Path getBuiltInPath()
  {
    // Unlike the custom paths, this directory is never created. When it is absent, walkFileTree
    // reports NoSuchFileException and SimpleFileVisitor.visitFileFailed rethrows it, so builtin
    // checks and listings fail with IOException.
    return m_baseReportTemplatePath.resolve("builtin");
  }

  /**
   * Writes the report template to the path specified using the report template exporter.
   *
   * @param template       {@link ReportTemplate} The report template to write.
   * @param path           {@link Path} The path to resolve the report template to.
   * @param openOptions    {@link StandardOpenOption} The options for writing a file.
   * @throws IOException
   */
  private void writeReportTemplate(ReportTemplate template, Path path, StandardOpenOption... openOptions) throws IOException
  {
    ReportTemplateExporter templateExporter = new ReportTemplateExporter();
    try (BufferedFormattedWriter formattedWriter = new BufferedFormattedWriter(Files.newOutputStream(path, openOptions)))
    {
      templateExporter.export(template, formattedWriter);
      formattedWriter.flush();
    }
  }

  /**
   * Records the path of the first .nrt file whose base name, turned into a ReportTemplateID,
   * equals the searched id, and stops the walk there. Directory listing order is not guaranteed,
   * so among duplicates in different subdirectories, which one is found is not fixed.
   */
  private class FileNameFinder extends SimpleFileVisitor<Path>
  {
    private ReportTemplateID m_id;
    private Path m_fileNamePath;

    private FileNameFinder(ReportTemplateID reportTemplateID)
    {
      m_id = reportTemplateID;
    }

    public Path getFoundPath()
    {
      return m_fileNamePath;
    }

    @Override
    public FileVisitResult visitFile(Path path, BasicFileAttributes basicFileAttributes)
    {
      //First make sure we are loading up the correct file which is have the .nrt file extension.
      if (MS_REPORT_TEMPLATE_MATCHER.matches(path))
      {
        String fileName = path.getFileName().toString();
        // Only the last extension is removed, so "a.b.nrt" yields the id name "a.b". A file is
        // found only if new ReportTemplateID(baseName) equals the searched id.
        String reportIDName = com.google.common.io.Files.getNameWithoutExtension(fileName);
        ReportTemplateID reportTemplateID = new ReportTemplateID(reportIDName);
        if (reportTemplateID.equals(m_id))
        {
          m_fileNamePath = path;
          return FileVisitResult.TERMINATE;
        }
        return FileVisitResult.CONTINUE;
      }
      return FileVisitResult.CONTINUE;
    }
  }

  /**
   * Runs in two modes. With a search id it loads only the matching file and stops; with none it
   * loads every .nrt file under the walked tree.
   */
  private class ReportTemplateFinder extends SimpleFileVisitor<Path>
  {
    private ReportTemplateID m_search = null; // When null, every report template found is collected.
    private List<ReportTemplate> m_reportTemplates = new ArrayList<>();

    public ReportTemplateFinder(ReportTemplateID search)
    {
      m_search = search;
    }

    public ReportTemplateFinder()
    {
    }

    public ReportTemplate getReportTemplate()
    {
      if (m_reportTemplates != null && !m_reportTemplates.isEmpty())
      {
        // In search mode the list holds at most one entry because the walk terminates on the first
        // match.
        return m_reportTemplates.get(0);
      }
      return null;
    }

    public List<ReportTemplate> getReportTemplates()
    {
      // This is the finder's own list, not a copy.
      return m_reportTemplates;
    }

    @Override
    public FileVisitResult visitFile(Path path, BasicFileAttributes basicFileAttributes)
    {
      //First make sure we are loading up the correct file which is have the .nrt file extension.
      if (MS_REPORT_TEMPLATE_MATCHER.matches(path))
      {
        String fileName = path.getFileName().toString();
        String reportIDName = com.google.common.io.Files.getNameWithoutExtension(fileName);
        ReportTemplateID reportTemplateID = new ReportTemplateID(reportIDName);
        try
        {
          if (m_search == null)
          {
            ReportTemplate reportTemplate = loadReportTemplate(path);
            //The file name is the id, so it takes precedence over the id stored in the file.
            reportTemplate.setID(reportTemplateID);
            m_reportTemplates.add(reportTemplate);
            return FileVisitResult.CONTINUE;
          }
          else if (reportTemplateID.equals(m_search))
          {
            ReportTemplate reportTemplate = loadReportTemplate(path);
            //The file name is the id, so it takes precedence over the id stored in the file.
            reportTemplate.setID(reportTemplateID);
            m_reportTemplates.add(reportTemplate);
            return FileVisitResult.TERMINATE;
          }
          return FileVisitResult.CONTINUE;
        }
        catch (SAXException | IOException e)
        {
          LoggerConstants.DEFAULT_LOGGER.error("Unable to hanlde report template at {} due to error", path, e);
          return FileVisitResult.CONTINUE;
        }
      }
      return FileVisitResult.CONTINUE;
    }

    private ReportTemplate loadReportTemplate(Path path) throws IOException, SAXException
    {
      // Each file gets a new importer, since an importer builds a single template from its own
      // state.
      try (BufferedInputStream in = new BufferedInputStream(Files.newInputStream(path, StandardOpenOption.READ)))
      {
        ReportTemplateImporter reportImporter = new ReportTemplateImporter();
        reportImporter.parse(in);
        return reportImporter.getReportTemplate();
      }
    }
  }
}
