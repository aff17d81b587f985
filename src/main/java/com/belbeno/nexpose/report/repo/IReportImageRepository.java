/*
 * Declares lookup, listing, classification, creation, update and removal of report images.
 * Single-image lookup and each change come in two forms, one by identifier alone and one scoped to
 * a silo. Listing comes in three forms: shared images, one silo's own images, and everything
 * available to a silo. Changes report failure through ReportImageRepositoryException.
 */
package com.belbeno.nexpose.report.repo;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nexpose.report.ReportImage;

import java.util.List;

public interface IReportImageRepository
{
    public boolean isBuiltinReportImage(String id);

    public boolean isGlobalReportImage(String id);

    public List<ReportImage> getReportImages();

    public List<ReportImage> getReportImages(SiloID id);

    public List<ReportImage> getAvailableReportImages(SiloID id);

    public ReportImage getReportImage(String id);

    public ReportImage getReportImage(SiloID siloID, String imageID);

    public void removeCustomReportImage(String id) throws ReportImageRepositoryException;

    public void removeCustomReportImage(SiloID siloID, String id) throws ReportImageRepositoryException;

    public void createCustomReportImage(ReportImage reportImage) throws ReportImageRepositoryException;

    public void createCustomReportImage(SiloID siloID, ReportImage reportImage) throws ReportImageRepositoryException;

    public void updateCustomReportImage(ReportImage reportImage) throws ReportImageRepositoryException;

    public void updateCustomReportImage(SiloID siloID, ReportImage reportImage) throws ReportImageRepositoryException;
}
