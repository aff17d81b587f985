/*
 * Stores report images as PNG or JPEG files on disk, on top of a generic file repository that
 * sorts resources into a "builtin" group, a "global" group and per-silo groups named "silo:" plus
 * the silo. Create and update first check that the image's source file is a readable regular file,
 * then hand off to the base class. The persistResource override copies that source file into the
 * repository and repoints the image at the copy. Loading never reads image bytes: loadResource
 * only builds a ReportImage that refers to the stored file in its group. The base-class exceptions
 * caught here are rewrapped as ReportImageRepositoryException.
 */
package com.belbeno.nexpose.report.repo;

import com.belbeno.assessment.policy.repositories.BaseFileRepository;
import com.belbeno.assessment.policy.repositories.ExistingResourceException;
import com.belbeno.assessment.policy.repositories.ImmutableResourceException;
import com.belbeno.assessment.policy.repositories.MissingResourceException;
import com.belbeno.io.IOTools;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nexpose.report.ReportImage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReportImageFileRepository extends BaseFileRepository<ReportImage> implements IReportImageRepository
{
    // the file filters used to recognize a report image
    private final static String[] FILE_PATTERNS = {"*.png", "*.jpeg", "*.jpg"};

    public ReportImageFileRepository(File resourceBaseDirectory) throws IOException
    {
        super(resourceBaseDirectory);
    }

    /**
     * Validation runs before createCustomResource, so an image without a readable source file is
     * rejected before the base class is called; the image id is used as the resource id.
     */
    @Override
    public void createCustomReportImage (ReportImage reportImage) throws ReportImageRepositoryException
    {
        try
        {
            validateReportImage(reportImage);
            createCustomResource(reportImage.getImageID(), reportImage);
        }
        catch (ExistingResourceException | IOException ex)
        {
            // Wrapping through the cause constructor leaves the exception's resource id null, as
            // in every other catch in this class.
            throw new ReportImageRepositoryException(ex);
        }
    }

    @Override
    public void createCustomReportImage (SiloID siloID, ReportImage reportImage) throws ReportImageRepositoryException
    {
        try
        {
            validateReportImage(reportImage);
            createCustomResource(siloID, reportImage.getImageID(), reportImage);
        }
        catch (ExistingResourceException | IOException ex)
        {
            throw new ReportImageRepositoryException(ex);
        }
    }

    @Override
    public ReportImage getReportImage (String id)
    {
        return getResource(id);
    }

    @Override
    public ReportImage getReportImage (SiloID siloID, String id)
    {
        // Looks up under the silo-qualified id from getSiloResourceID rather than the bare image
        // id, matching the id loadResource uses to locate silo files.
        return getResource(getSiloResourceID(siloID, id));
    }

    @Override
    public List<ReportImage> getReportImages ()
    {
        // Builtin images come before global ones in the result; no silo images are included.
        final List<ReportImage> result = new ArrayList<>();
        getReportImages(result, "builtin");
        getReportImages(result, "global");
        return result;
    }

    @Override
    public List<ReportImage> getReportImages (SiloID siloID)
    {
        final List<ReportImage> result = new ArrayList<>();
        // Only the silo's own group is read, so builtin and global images are excluded here.
        getReportImages(result, "silo:" + siloID);
        return result;
    }

    @Override
    public List<ReportImage> getAvailableReportImages (SiloID siloID)
    {
        // Order is builtin, global, then the silo's own images; the same list is filled by each
        // call and nothing is de-duplicated across groups.
        final List<ReportImage> result = new ArrayList<>();
        getReportImages(result, "builtin");
        getReportImages(result, "global");
        getReportImages(result, "silo:" + siloID);
        return result;
    }

    @Override
    public boolean isBuiltinReportImage (String id)
    {
        return isBuiltinResource(id);
    }

    @Override
    public boolean isGlobalReportImage (String id)
    {
        return isGlobalResource(id);
    }

    @Override
    public void removeCustomReportImage (String reportImageFileName) throws ReportImageRepositoryException
    {
        try
        {
            removeCustomResource(reportImageFileName);
        }
        catch (IOException | ImmutableResourceException ex)
        {
            throw new ReportImageRepositoryException(ex);
        }
    }

    @Override
    public void removeCustomReportImage (SiloID siloID, String reportImageFileName) throws ReportImageRepositoryException
    {
        try
        {
            removeCustomResource(siloID, reportImageFileName);
        }
        catch (IOException | ImmutableResourceException ex)
        {
            throw new ReportImageRepositoryException(ex);
        }
    }

    @Override
    public void updateCustomReportImage (ReportImage reportImage) throws ReportImageRepositoryException
    {
        try
        {
            validateReportImage(reportImage);
            updateCustomResource(reportImage.getImageID(), reportImage);
        }
        catch (IOException | ImmutableResourceException | MissingResourceException ex)
        {
            throw new ReportImageRepositoryException(ex);
        }
    }

    @Override
    public void updateCustomReportImage (SiloID siloID, ReportImage reportImage) throws ReportImageRepositoryException
    {
        try
        {
            validateReportImage(reportImage);
            updateCustomResource(siloID, reportImage.getImageID(), reportImage);
        }
        catch (IOException | ImmutableResourceException | MissingResourceException ex)
        {
            throw new ReportImageRepositoryException(ex);
        }
    }

    /**
     * For example, the id "logo.png" maps to the file name "logo.png" unchanged, unlike report
     * templates, which add an extension.
     */
    protected String getResourceFileName (String resourceID)
    {
        // report image id is the file name with extension
        return resourceID;
    }

    protected String[] getFilePatterns ()
    {
        return FILE_PATTERNS;
    }

    @Override
    protected void persistResource (String reportImageID, ReportImage reportImage, File persistedResourceFile) throws IOException
    {
        // The caller's source file is copied into the repository location, and the image is then
        // repointed at that copy, so later use refers to the stored file rather than the original.
        IOTools.copyFile(reportImage.getImageFile(), persistedResourceFile, true);
        reportImage.setImageFile(persistedResourceFile);
    }

    @Override
    protected ReportImage loadResource (InputStream source, String resourceGroup, String resourceFileName)
    {
        try
        {
            // The source stream is never read; the result only points at the stored file, whose
            // location depends on the group.
            ReportImage reportImage;
            String reportImageFileName = resourceFileName;
            if ("builtin".equals(resourceGroup) || "global".equals(resourceGroup))
            {
                reportImage = new ReportImage(resourceFileName);
            }
            else
            {
                // Any group that is neither builtin nor global is taken to start with "silo:",
                // which is stripped, so group "silo:s1" yields SiloID "s1".
                SiloID siloID = new SiloID(resourceGroup.substring("silo:".length()));
                reportImage = new ReportImage(siloID, resourceFileName);
                // Silo files are located through the silo-qualified id rather than the bare file
                // name.
                reportImageFileName = getSiloResourceID(siloID, resourceFileName);
            }
            reportImage.setImageFile(getResourceFile(resourceGroup, reportImageFileName));
            return reportImage;
        }
        catch (Throwable th)
        {
            // Any failure, including a group without the expected prefix, is logged and rethrown
            // unchecked; getReportImages has no catch of its own for it.
            String errorMessage = "Could not load the resource " + resourceFileName;
            LoggerConstants.DEFAULT_LOGGER.error(errorMessage, th);
            throw new RuntimeException(errorMessage + " due to " + th.getMessage(), th);
        }
    }

    /**
     * Identity mapping, matching getResourceFileName, so a file name and its resource id are
     * interchangeable.
     */
    protected String toResourceID (String fileName)
    {
        return fileName;
    }

    protected void validateReportImage (ReportImage reportImage) throws ReportImageRepositoryException
    {
        File source = reportImage.getImageFile();
        // Rejects a null file, a directory, a missing file and an unreadable file; the content is
        // not checked to be an image.
        if (source == null || !source.isFile() || !source.canRead())
        {
            throw new ReportImageRepositoryException("Image file source must refer to a valid image file.");
        }
    }

    /**
     * Appends each resource in the group to the given list and returns that same list, so calls
     * can fill one list over several groups.
     */
    protected List<ReportImage> getReportImages (List<ReportImage> repositoryContent, String siloGroup)
    {
        Iterator<String> it = getResourceNames(siloGroup);
        while (it.hasNext())
        {
            repositoryContent.add(getResource(it.next()));
        }
        return repositoryContent;
    }

}
