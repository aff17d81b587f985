/*
 * Validates report image requests and forwards them to an IReportImageRepository, either globally
 * or scoped by silo. The File constructor builds a ReportImageFileRepository and registers the new
 * object as the process-wide master returned by getInstance(). getInstance(session) then wraps
 * that master in a per-session SessionReportImageService cached on the HttpSession, so the master
 * must be constructed first. Bad IDs, silos or images are rejected before the repository is
 * touched.
 */
package com.belbeno.nexpose.report.service;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.report.ReportImage;
import com.belbeno.nexpose.report.repo.IReportImageRepository;
import com.belbeno.nexpose.report.repo.ReportImageFileRepository;
import com.belbeno.nexpose.report.repo.ReportImageRepositoryException;
import com.belbeno.nexpose.service.BaseService;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;

import javax.servlet.http.HttpSession;

@Deprecated
public class ReportImageService extends BaseService implements IReportImageService {
    /**
     * Master instance: set by the File constructor and read by both getInstance methods.
     */
    private static IReportImageService ms_service = null;
    private IReportImageRepository m_reportImageRepository;

    /**
     * Creates an instance of the report image service that works off of the passed
     * configuration directory
     * @param configDir Configuration directory for the report image repository
     */
    public ReportImageService(File configDir) throws DataStoreException, SQLException, IOException {
        // Only one master may exist per class loader; a second File-based construction fails here
        // before any repository is created.
        if (ms_service != null) {
            throw new IllegalStateException("Report service already initialized.");
        }
        m_reportImageRepository = new ReportImageFileRepository(configDir);
        ms_service = this;
    }

    /**
     * Replaces the repository used by all later calls.
     */
    public void setRepository(IReportImageRepository repository) {
        m_reportImageRepository = repository;
    }

    public static IReportImageService getInstance() {
        return ms_service;
    }

    /**
     * Retrieves an IReportImageService from the passed HttpSession. This object should live for the duration of the session.
     * @param session Session context
     * @return IReportImageService
     */
    public static IReportImageService getInstance(HttpSession session) throws DataStoreException, SQLException {
        if (session == null) {
            throw new IllegalArgumentException("Session context must be provided.");
        } else if (ms_service == null) {
            throw new IllegalStateException("Master reporting service has not been initialized.");
        } else {
            // Locking on the session makes concurrent requests from one session see and store a
            // single wrapper, instead of each creating its own.
            synchronized (session) {
                SessionReportImageService reportService = (SessionReportImageService) session.getAttribute("nsc.service.report.image");
                
                // The first call in a session creates and stores the wrapper; later calls reuse it
                // for as long as the attribute stays on the session.
                if (null == reportService) {
                    reportService = new SessionReportImageService(ms_service, session);
                    session.setAttribute("nsc.service.report.image", reportService);
                }
                return reportService;
            }
        }
    }

    @Override
    public void createCustomReportImage(ReportImage image) throws ReportImageServiceException {
        validateImageParameters(image);
        try {
            // Repository failures are rewrapped, with the cause kept, so callers see only
            // ReportImageServiceException.
            m_reportImageRepository.createCustomReportImage(image);
        } catch(ReportImageRepositoryException e) {
            throw new ReportImageServiceException(e);
        }
    }

    @Override
    public void createCustomReportImage(SiloID siloID, ReportImage reportImage) throws ReportImageServiceException {
        validateImageParameters(siloID, reportImage);
        try {
            m_reportImageRepository.createCustomReportImage(siloID, reportImage);
        } catch(ReportImageRepositoryException e) {
            throw new ReportImageServiceException(e);
        }
    }

    @Override
    public ReportImage getReportImage(String id) throws ReportImageServiceException {
        validateImageID(id);
        // Read methods return repository results without wrapping.
        return m_reportImageRepository.getReportImage(id);
    }

    @Override
    public ReportImage getReportImage(SiloID siloID, String imageID) throws ReportImageServiceException {
        validateImageParameters(siloID, imageID);
        return m_reportImageRepository.getReportImage(siloID, imageID);
    }

    @Override
    public ReportImage getAvailableReportImage(SiloID siloID, String imageID) throws ReportImageServiceException {
        // The silo copy wins: if silo S holds an image with ID logo, it is returned; otherwise the
        // result of the global lookup for logo is returned. Both arguments are validated by this
        // first call, so the global fallback never runs with a bad silo.
        ReportImage reportImage = getReportImage(siloID, imageID);
        if (reportImage != null) {
            return reportImage;
        } else {
            return getReportImage(imageID);
        }
    }
    @Override
    public Collection<ReportImage> getReportImages() throws ReportImageServiceException {
        // No silo is involved here, so there is nothing to validate.
        return m_reportImageRepository.getReportImages();
    }

    @Override
    public Collection<ReportImage> getReportImages(SiloID siloID) throws ReportImageServiceException {
        validateSiloID(siloID);
        return m_reportImageRepository.getReportImages(siloID);
    }

    @Override
    public Collection<ReportImage> getAvailableReportImages(SiloID siloID) throws ReportImageServiceException {
        validateSiloID(siloID);
        return m_reportImageRepository.getAvailableReportImages(siloID);
    }

    @Override
    public boolean isBuiltinReportImage(String id) {
        // Unlike the validate helpers, these two checks throw the unchecked
        // IllegalArgumentException; the interface methods declare no checked exception.
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("Image id cannot be null or empty");
        }
        return m_reportImageRepository.isBuiltinReportImage(id);
    }

    @Override
    public boolean isGlobalReportImage(String id) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("Image id cannot be null or empty");
        }
        return m_reportImageRepository.isGlobalReportImage(id);
    }

    @Override
    public void removeCustomReportImage(String id) throws ReportImageServiceException {
        validateImageID(id);
        try {
            m_reportImageRepository.removeCustomReportImage(id);
        } catch(ReportImageRepositoryException e) {
            throw new ReportImageServiceException(e);
        }
    }

    @Override
    public void removeCustomReportImage(SiloID siloID, String id) throws ReportImageServiceException {
        validateImageParameters(siloID, id);
        try {
            m_reportImageRepository.removeCustomReportImage(siloID, id);
        } catch(ReportImageRepositoryException e) {
            throw new ReportImageServiceException(e);
        }
    }

    @Override
    public void updateCustomReportImage(ReportImage reportImage) throws ReportImageServiceException {
        validateImageParameters(reportImage);
        try {
            m_reportImageRepository.updateCustomReportImage(reportImage);
        } catch(ReportImageRepositoryException e) {
            throw new ReportImageServiceException(e);
        }
    }

    @Override
    public void updateCustomReportImage(SiloID siloID, ReportImage reportImage) throws ReportImageServiceException {
        validateImageParameters(siloID, reportImage);
        try {
            m_reportImageRepository.updateCustomReportImage(siloID, reportImage);
        } catch(ReportImageRepositoryException e) {
            throw new ReportImageServiceException(e);
        }
    }

    /**
     * Creates an instance that neither registers in ms_service nor builds a repository, so
     * setRepository must be called before use.
     */
    ReportImageService() {}

    private void validateImageID(String id) throws ReportImageServiceException {
        if (id == null || id.isEmpty()) {
            throw new ReportImageServiceException("Image id cannot be null or empty");
        }
    }
    private void validateSiloID(SiloID siloID) throws ReportImageServiceException {
        // A null silo, a null ID and an empty ID string are all rejected with the same message.
        if (siloID == null || siloID.getID() == null || ((String) siloID.getID()).isEmpty()) {
            throw new ReportImageServiceException("Silo id cannot be null or empty");
        }
    }
    /**
     * Requires a non-null image with a non-empty ID and a non-empty file extension; for example,
     * an image with ID logo but no extension fails on the type check.
     */
    private void validateImageParameters(ReportImage reportImage) throws ReportImageServiceException {
        if (reportImage == null) {
            throw new ReportImageServiceException("Image object cannot be null or empty");
        }
        validateImageID(reportImage.getImageID());
        String type = reportImage.getFileExtension();
        if (type == null || type.isEmpty()) {
            throw new ReportImageServiceException("Image type cannot be null or empty");
        }
    }
    private void validateImageParameters(SiloID siloID, ReportImage reportImage) throws ReportImageServiceException {
        // The image is checked before the silo, so a call where both are invalid reports the image
        // problem.
        validateImageParameters(reportImage);
        validateSiloID(siloID);
    }
    private void validateImageParameters(SiloID siloID, String id) throws ReportImageServiceException {
        validateImageID(id);
        validateSiloID(siloID);
    }
}
