/*
 * Stores report templates as .nrt files on disk, on top of a generic file repository that sorts
 * resources into builtin, global and per-silo groups. Templates are written by serializing them
 * with ReportTemplateExporter and read by parsing with ReportTemplateImporter; when a parsed
 * template has no id, it takes one from its file name. Public methods key resources by the string
 * inside a ReportTemplateID and scope silo operations through silo-qualified ids. Only IOException
 * is rewrapped as ReportTemplateRepositoryException, while immutable, missing and existing
 * resource exceptions reach the caller unchanged.
 */
package com.belbeno.nexpose.report.repo;

import com.belbeno.assessment.policy.repositories.BaseFileRepository;
import com.belbeno.assessment.policy.repositories.ExistingResourceException;
import com.belbeno.assessment.policy.repositories.ImmutableResourceException;
import com.belbeno.assessment.policy.repositories.MissingResourceException;
import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.report.ReportTemplateID;
import com.belbeno.nexpose.report.ReportTemplate;
import com.belbeno.nexpose.report.ReportTemplateExporter;
import com.belbeno.nexpose.report.ReportTemplateImporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

@Deprecated
/** Repository managing {@link ReportTemplate} resources */
public class ReportTemplateFileRepository extends BaseFileRepository<ReportTemplate>
{
    // the file filters used to recognize a report template
    private final static String[] FILE_PATTERNS = {"*.nrt"};

    public ReportTemplateFileRepository(File resourceBaseDirectory) throws IOException
    {
        super(resourceBaseDirectory);
    }

    /**
     * Builtin is checked before global, and the silo id is used only when the template is neither,
     * so a builtin template resolves to the builtin directory whatever silo is passed.
     */
    public File getTemplateResourceDirectory (SiloID siloID, ReportTemplateID id) throws ReportTemplateRepositoryException
    {
        if (isBuiltinReportTemplate(id))
        {
            return getResourceDirectory("builtin");
        }
        else if (isGlobalReportTemplate(id))
        {
            return getResourceDirectory("global");
        }
        else
        {
            return getResourceDirectory(getSiloResourceGroup(siloID));
        }
    }

    /**
     * Create a custom report template in the global report template repository.
     *
     * @param reportTemplate The report template to create and register. This template id must not be a builtin or global template identifier.
     * @throws com.belbeno.assessment.policy.repositories.ExistingResourceException
     * @throws com.belbeno.nexpose.report.repo.ReportTemplateRepositoryException
     */
    public void createCustomReportTemplate(ReportTemplate reportTemplate) throws ExistingResourceException, ReportTemplateRepositoryException
    {
        try
        {
            // Keyed by the string inside the template's id, which getResourceFileName turns into
            // the stored file name.
            createCustomResource(reportTemplate.getID().getID(), reportTemplate);
        }
        catch (IOException ex)
        {
            // Only IOException is wrapped; ExistingResourceException propagates as declared.
            throw new ReportTemplateRepositoryException(ex);
        }
    }

    /**
     * Create a custom report template in a silo report template repository.
     *
     * @param siloID the silo containing the report template to be created.
     * @param reportTemplate The report template to create and register. This template id must not be a builtin or global template identifier.
     * @throws com.belbeno.assessment.policy.repositories.ExistingResourceException
     * @throws com.belbeno.nexpose.report.repo.ReportTemplateRepositoryException
     */
    public void createCustomReportTemplate (SiloID siloID, ReportTemplate reportTemplate) throws ExistingResourceException, ReportTemplateRepositoryException
    {
        try
        {
            createCustomResource(siloID, reportTemplate.getID().getID(), reportTemplate);
        }
        catch (IOException ex)
        {
            throw new ReportTemplateRepositoryException(ex);
        }
    }

    public ReportTemplate getReportTemplate (ReportTemplateID id)
    {
        return getResource(id.getID());
    }

    public ReportTemplate getReportTemplate (SiloID siloID, ReportTemplateID id)
    {
        // Silo templates are looked up under the silo-qualified id from getSiloResourceID, not the
        // bare template id.
        return getResource(getSiloResourceID(siloID, id.getID()));
    }

    public Collection<ReportTemplate> getReportTemplates () throws ReportTemplateRepositoryException
    {
        // Global templates are added before builtin ones, the reverse of the image repository's
        // order; no silo templates are included.
        Collection<ReportTemplate> result = new ArrayList<>();
        result.addAll(getReportTemplates("global"));
        result.addAll(getReportTemplates("builtin"));
        return result;
    }

    public Collection<ReportTemplate> getReportTemplates (SiloID siloID) throws ReportTemplateRepositoryException
    {
        // The group is built from siloID.getID(), so a silo whose id is "s1" reads group
        // "silo:s1".
        return getReportTemplates("silo:" + siloID.getID());
    }

    public boolean isBuiltinReportTemplate (ReportTemplateID id) throws ReportTemplateRepositoryException
    {
        return isBuiltinResource(id.getID());
    }

    public boolean isGlobalReportTemplate (ReportTemplateID id) throws ReportTemplateRepositoryException
    {
        return isGlobalResource(id.getID());
    }

    public void removeCustomReportTemplate (ReportTemplateID reportTemplateID) throws ReportTemplateRepositoryException, ImmutableResourceException
    {
        try
        {
            // ImmutableResourceException is left to the caller, while IOException is rewrapped.
            removeCustomResource(reportTemplateID.getID());
        }
        catch (IOException ex)
        {
            throw new ReportTemplateRepositoryException(ex);
        }
    }

    public void removeCustomReportTemplate (SiloID siloID, ReportTemplateID reportTemplateID) throws ReportTemplateRepositoryException, ImmutableResourceException
    {
        try
        {
            removeCustomResource(siloID, reportTemplateID.getID());
        }
        catch (IOException ex)
        {
            throw new ReportTemplateRepositoryException(ex);
        }
    }

    public void updateCustomReportTemplate (ReportTemplate reportTemplate) throws ReportTemplateRepositoryException, ImmutableResourceException, MissingResourceException
    {
        try
        {
            updateCustomResource(reportTemplate.getID().getID(), reportTemplate);
        }
        catch (IOException ex)
        {
            throw new ReportTemplateRepositoryException(ex);
        }
    }

    public void updateCustomReportTemplate (SiloID siloID, ReportTemplate reportTemplate) throws ImmutableResourceException, MissingResourceException, ReportTemplateRepositoryException
    {
        try
        {
            updateCustomResource(siloID, reportTemplate.getID().getID(), reportTemplate);
        }
        catch (IOException ex)
        {
            throw new ReportTemplateRepositoryException(ex);
        }
    }

    private Collection<ReportTemplate> getReportTemplates (String siloGroup)
    {
        Collection<ReportTemplate> templates = new ArrayList<>();
        Iterator<String> it = getResourceNames(siloGroup);
        while (it.hasNext())
        {
            String templateName = it.next();
            // Each template is loaded in its own try, so an unparsable file is logged and skipped
            // while the rest are still returned; a group with no resources yields an empty
            // collection.
            try
            {
                templates.add(getResource(templateName));
            }
            catch (Exception e)
            {
                LoggerConstants.DEFAULT_LOGGER.error("Error occurs while loading the Report Template " + templateName, e);
            }
        }
        return templates;
    }

    protected String[] getFilePatterns ()
    {
        return FILE_PATTERNS;
    }

    @Override
    protected void persistResource (String resourceID, ReportTemplate resource, File resourceFile) throws IOException
    {

        // Both handles start null so the finally block closes only what was actually opened.
        FileOutputStream os = null;
        BufferedFormattedWriter output = null;
        try
        {
            ReportTemplateExporter exporter = new ReportTemplateExporter();
            os = new FileOutputStream(resourceFile);
            output = new BufferedFormattedWriter(os);
            exporter.export(resource, output);
            output.flush();
        }
        finally
        {
            if (output != null)
            {
                output.close();
            }
            // The stream is also closed on its own, which covers a file that was opened when the
            // writer was never created.
            if (os != null)
            {
                os.close();
            }
        }

    }

    @Override
    protected ReportTemplate loadResource (InputStream source, String resourceGroup, String resourceFileName) throws IOException
    {
        try
        {
            ReportTemplateImporter importer = new ReportTemplateImporter();
            importer.parse(source);
            ReportTemplate reportTemplate = importer.getReportTemplate();
            if (reportTemplate.getID() == null)
            {
                // The report template id must not be null.
                // We update the id to the template name if it is not defined in the resource file.
                String templateName = resourceFileName;
                // Only the last dot counts: "weekly.nrt" gives id "weekly", "a.b.nrt" gives "a.b",
                // and a name without a dot is used whole.
                int index = templateName.lastIndexOf('.');
                if (index != -1)
                {
                    templateName = templateName.substring(0, index);
                }
                reportTemplate.setID(new ReportTemplateID(templateName));
            }
            return reportTemplate;
        }
        catch (Throwable ex)
        {
            // Any failure, including a null template from the importer, is logged and rethrown
            // unchecked; the listing loop in getReportTemplates catches any Exception it gets from
            // getResource.
            LoggerConstants.DEFAULT_LOGGER.error("Could not parse the " + resourceFileName + " report template.");
            throw new RuntimeException("Invalid report template", ex);
        }
    }

    protected String getResourceFileName (String resourceID)
    {
        // Adds the extension the file patterns match, so id "weekly" maps to "weekly.nrt".
        return resourceID + ".nrt";
    }
}
