package com.belbeno.nexpose.report.service;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nexpose.report.ReportImage;
import com.belbeno.nexpose.service.IService;

import java.util.Collection;

/**
 * Two families of overloads: those without a SiloID and those scoped to one silo. The shown
 * implementation, ReportImageService, rejects null or empty image ids and silo ids. Ids are
 * checked before silo ids, so when both are bad the id message is the one reported. A create or
 * update also needs a non-empty file extension. isBuiltinReportImage and isGlobalReportImage throw
 * IllegalArgumentException rather than ReportImageServiceException, and take no silo.
 * getAvailableReportImage validates both arguments before the silo lookup, so a bad silo id fails
 * without falling back to the global image. Repository failures on create, update and remove are
 * wrapped in ReportImageServiceException, while the get methods pass the repository result through
 * unchanged. Instances come from ReportImageService.getInstance, either the process-wide one or
 * one stored per HTTP session.
 */
@Deprecated
public interface IReportImageService extends IService {

    /**
     * Is the image with supplied id a builtin (system) report image type.
     * @param imageID Id of the image
     * @return true if the image data is builtin
     */
    boolean isBuiltinReportImage(String imageID);

    /**
     * Is the image with supplied id a global report image type.
     * @param imageID Id of the image
     * @return true if the image data is global
     */
    boolean isGlobalReportImage(String imageID);

    /**
     * Get all report images that are global.
     * @return collection of ReportImage
     * @throws ReportImageServiceException
     */
    Collection<ReportImage> getReportImages() throws ReportImageServiceException;

    /**
     * Get report images for a passed silo
     * @param siloID The silo id used to find report images for
     * @return collection of ReportImage
     * @throws ReportImageServiceException
     * @see ReportImage for more detail
     */
    Collection<ReportImage> getReportImages(SiloID siloID) throws ReportImageServiceException;

    /**
     * Get all available report images for passed silo id. Both global and silo specific.
     * @param siloID The silo id used to find report images for
     * @return collection of ReportImage
     * @throws ReportImageServiceException
     * @see ReportImage for more detail
     */
    Collection<ReportImage> getAvailableReportImages(SiloID siloID) throws ReportImageServiceException;

    /**
     * Get report image with supplied image id.
     * @param id identifier for report image object
     * @return ReportImage
     * @throws ReportImageServiceException
     * @see ReportImage for more detail
     */
    ReportImage getReportImage(String id) throws ReportImageServiceException;

    /**
     * Get report image with supplied image id and silo id
     * @param siloID the silo identifier of the silo that encapsulates the silo specific report image.
     * @param imageID identifier for the report image object
     * @return ReportImage
     * @throws ReportImageServiceException
     * @see ReportImage for more detail
     */
    ReportImage getReportImage(SiloID siloID, String imageID) throws ReportImageServiceException;

    /**
     * Get report image with supplied image id and silo id. Does not care if the object is global or specific to the silo.
     * @param siloID the silo identifier of the silo that encapsulates the silo specific report image.
     * @param imageID identifier for the specific or global report image object
     * @return ReportImage which first checks for report image in passed siloID and only if not present returns global data
     * @throws ReportImageServiceException
     * @see ReportImage for more detail
     */
    ReportImage getAvailableReportImage(SiloID siloID, String imageID) throws ReportImageServiceException;

    /**
     * Removes custom report image with supplied image id.
     * @param imageID identifier for the report image object
     * @throws ReportImageServiceException
     */
    void removeCustomReportImage(String imageID) throws ReportImageServiceException;

    /**
     * Removes custom report image with supplied image id and silo id.
     * @param siloID the silo identifier of the silo that encapsulates the silo specific report image.
     * @param imageID identifier for the report image object
     * @throws ReportImageServiceException
     */
    void removeCustomReportImage(SiloID siloID, String imageID) throws ReportImageServiceException;

    /**
     * Creates a report image with the supplied image object. Image id member of image object cannot be null, empty or for a builtin image.
     * @param reportImage the image to be added to the system
     * @throws ReportImageServiceException
     */
    void createCustomReportImage(ReportImage reportImage) throws ReportImageServiceException;

    /**
     * Creates a report image with the supplied image object. Image id member of image object cannot be null, empty or for a builtin image.
     * @param siloID the silo identifier of the silo that encapsulates the silo specific report image. This cannot be null or empty.
     * @param reportImage the image to be added to the system
     * @throws ReportImageServiceException
     */
    void createCustomReportImage(SiloID siloID, ReportImage reportImage) throws ReportImageServiceException;

    /**
     * Updates the report image with the supplied image object. Image id member of image object cannot be null, empty or for a builtin image.
     * @param reportImage the image to be updated in the system
     * @throws ReportImageServiceException
     */
    void updateCustomReportImage(ReportImage reportImage) throws ReportImageServiceException;

    /**
     * Updates the report image with the supplied image object. Image id member of image object cannot be null, empty or for a builtin image.
     * @param siloID the silo identifier of the silo that encapsulates the silo specific report image. This cannot be null or empty.
     * @param reportImage the image to be updated in the system
     * @throws ReportImageServiceException
     */
    void updateCustomReportImage(SiloID siloID, ReportImage reportImage) throws ReportImageServiceException;
}
