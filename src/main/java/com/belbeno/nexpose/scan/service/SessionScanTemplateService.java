/*
 * Each public method forwards to the wrapped IScanTemplateService held in the inherited m_service,
 * after the session checks that apply. Changing global templates needs a super user. Changing a
 * silo's templates needs checkSilo to pass and then the global scan template privilege. Reading by
 * silo needs only checkSilo. The ID lookup, the three flag queries and syncRepositories pass
 * straight through. A failed privilege check throws ScanTemplateServiceException, so the wrapped
 * service is never called.
 */
package com.belbeno.nexpose.scan.service;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.scan.UnlicensedScanTemplateException;
import com.belbeno.nexpose.service.BaseSessionService;
import com.belbeno.scan.config.BaseScanTemplate;

import java.sql.SQLException;
import java.util.Collection;

import javax.servlet.http.HttpSession;

/**
 * Session implementation of {@link IScanTemplateService}
 */
public class SessionScanTemplateService extends BaseSessionService<IScanTemplateService> implements IScanTemplateService {

    public static final String SESSION_RESOURCE_NAME = "nsc.service.scan.template";

    @SuppressWarnings("unused")
    public SessionScanTemplateService() {

    }

    /**
     * The wrapped service and the session go to BaseSessionService. The inherited m_service and
     * the inherited checks used below rely on them.
     */
    SessionScanTemplateService(final IScanTemplateService service, final HttpSession hs) throws DataStoreException, SQLException {
        super(service, hs);
    }

    /**
     * Read-only queries delegate without any privilege check.
     */
    @Override
    public boolean isBuiltinScanTemplate(String scanTemplateID) {
        return m_service.isBuiltinScanTemplate(scanTemplateID);
    }

    @Override
    public boolean isGlobalScanTemplate(String scanTemplateID) {
        return m_service.isGlobalScanTemplate(scanTemplateID);
    }

    @Override
    public boolean isLicensedForTemplate(BaseScanTemplate scanTemplate) {
        return m_service.isLicensedForTemplate(scanTemplate);
    }

    @Override
    public BaseScanTemplate copyScanTemplate(BaseScanTemplate masterTemplate, String name) throws ScanTemplateServiceException {
        // Changing a global template requires a super user. The same rule applies to copy, create,
        // update and remove without a silo.
        checkManageGlobalScanTemplates();
        return m_service.copyScanTemplate(masterTemplate, name);
    }

    @Override
    public BaseScanTemplate copyScanTemplate(BaseScanTemplate masterTemplate, SiloID sid, String name) throws ScanTemplateServiceException {
        // The silo check runs before the privilege check, and both must pass before the call
        // reaches the wrapped service.
        checkSilo(sid);
        checkManageSiloScanTemplates();
        return m_service.copyScanTemplate(masterTemplate, sid, name);
    }

    @Override
    public void createCustomScanTemplate(BaseScanTemplate scanTemplate) throws ScanTemplateServiceException {
        checkManageGlobalScanTemplates();
        m_service.createCustomScanTemplate(scanTemplate);
    }

    @Override
    public void createCustomScanTemplate(SiloID sid, BaseScanTemplate scanTemplate) throws ScanTemplateServiceException {
        checkSilo(sid);
        checkManageSiloScanTemplates();
        m_service.createCustomScanTemplate(sid, scanTemplate);
    }

    /**
     * Listing the templates available in a silo asks for no privilege, only the silo check.
     */
    @Override
    public Collection<BaseScanTemplate> getAvailableScanTemplates(SiloID sid) throws ScanTemplateServiceException {
        checkSilo(sid);
        return ((IScanTemplateService) m_service).getAvailableScanTemplates(sid);
    }

    @Override
    public BaseScanTemplate getScanTemplate(String id) throws ScanTemplateServiceException, UnlicensedScanTemplateException {
        // Lookup by ID alone has no silo or privilege check.
        return m_service.getScanTemplate(id);
    }

    @Override
    public BaseScanTemplate getScanTemplate(SiloID sid, String scanTemplateName) throws ScanTemplateServiceException, UnlicensedScanTemplateException {
        // A name lookup is scoped to a silo, so it is silo-checked. The ID lookup above is not.
        checkSilo(sid);
        return m_service.getScanTemplate(sid, scanTemplateName);
    }

    @Override
    public void removeCustomScanTemplate(BaseScanTemplate scanTemplate) throws ScanTemplateServiceException {
        // Removing a global template follows the same super-user rule as create and update.
        checkManageGlobalScanTemplates();
        m_service.removeCustomScanTemplate(scanTemplate);
    }

    @Override
    public void removeCustomScanTemplate(SiloID sid, BaseScanTemplate scanTemplate) throws ScanTemplateServiceException {
        checkSilo(sid);
        // The privilege is checked only after the silo check passes, so a bad silo fails first
        // whatever the session's privileges are.
        checkManageSiloScanTemplates();
        m_service.removeCustomScanTemplate(sid, scanTemplate);
    }

    @Override
    public void updateCustomScanTemplate(BaseScanTemplate scanTemplate) throws ScanTemplateServiceException {
        checkManageGlobalScanTemplates();
        m_service.updateCustomScanTemplate(scanTemplate);
    }

    @Override
    public void updateCustomScanTemplate(SiloID sid, BaseScanTemplate scanTemplate) throws ScanTemplateServiceException {
        checkSilo(sid);
        checkManageSiloScanTemplates();
        m_service.updateCustomScanTemplate(sid, scanTemplate);
    }

    @Override
    public void syncRepositories() throws ScanTemplateServiceException {
        // Synchronizing from the master repository asks for no privilege here, even though it can
        // create, update and remove templates in every scope.
        m_service.syncRepositories();
    }

    /**
     * Managing a silo's templates is gated by the global privilege GLOBAL_MANAGE_SCAN_TEMPLATES,
     * not by a silo-scoped one.
     */
    private void checkManageSiloScanTemplates() throws ScanTemplateServiceException {
        // Any session with this global privilege passes, for whichever silo checkSilo accepted.
        if (!hasGlobalPrivilege(Privilege.GLOBAL_MANAGE_SCAN_TEMPLATES)) {
            throw new ScanTemplateServiceException("Insufficient privileges to manage scan templates");
        }
    }

    /**
     * Stricter than the silo rule: the scan template privilege alone is not enough.
     */
    private void checkManageGlobalScanTemplates() throws ScanTemplateServiceException {
        // Only isSuperUser is consulted. A session holding GLOBAL_MANAGE_SCAN_TEMPLATES but not
        // super-user status is refused here, yet it can still manage silo templates.
        if (!isSuperUser()) {
            throw new ScanTemplateServiceException("Insufficient privileges to manage global scan templates");
        }
    }

}
