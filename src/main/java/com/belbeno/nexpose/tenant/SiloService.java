/*
 * Administers silos for admin, super or reserved users by creating, updating, removing and reading
 * them through a silo repository. Each mutating method runs in the admin transaction. It first
 * checks the request user and the edition's multi-tenant support, then writes through the
 * repository, which stores tenant and PCI details as XML produced by the converter. Post-save,
 * post-update and post-delete hooks live in static lists shared by every instance and are called
 * only after the transaction commits, so a rollback notifies no hook. The user provider,
 * repository, converter, license manager and certificate must be injected before the methods that
 * use them are called.
 */
package com.belbeno.nexpose.tenant;

import com.belbeno.auth.EncryptedUserCredentials;
import com.belbeno.auth.UserCredentials;
import com.belbeno.credential.FIPSMode;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.silo.Silo;
import com.belbeno.nex.nsc.silo.SiloRepository;
import com.belbeno.nex.nsc.silo.SiloRepositoryException;
import com.belbeno.nex.nsc.silo.SiloSummary;
import com.belbeno.nex.nsc.silo.tenant.PCIInfo;
import com.belbeno.nex.nsc.silo.tenant.TenantInfo;
import com.belbeno.nex.system.db.schema.SiloSchema;
import com.belbeno.nex.system.silo.ISiloPostDeleteHook;
import com.belbeno.nex.system.silo.ISiloPostSaveHook;
import com.belbeno.nex.system.silo.ISiloPostUpdateHook;
import com.belbeno.nex.system.silo.SiloServiceException;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.license.NexposeLicenseManager;
import com.belbeno.util.StringUtils;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Service
public class SiloService {

    /**
     * Supplies the user of the current request; every public instance method other than the
     * setters checks it through verifyAdminSuperUser, so it must be set first.
     */
    private IRequestUserProvider m_requestUserProvider;
    private SiloRepository m_siloRepository;
    /**
     * Static, so a hook registered once applies to every instance; the copy-on-write list lets
     * notification loops iterate a snapshot while other threads add hooks.
     */
    private static List<ISiloPostDeleteHook> ms_deleteHooks = new CopyOnWriteArrayList<>();
    private static List<ISiloPostSaveHook> ms_saveHooks = new CopyOnWriteArrayList<>();
    private static List<ISiloPostUpdateHook> ms_updateHooks = new CopyOnWriteArrayList<>();
    /**
     * Decides whether a create or update stays within the licensed asset total across all silos.
     */
    private NexposeLicenseManager m_licenseMgr;
    /**
     * Certificate used to encrypt the new silo admin's credentials; it may be null until set, and
     * then silo creation fails in buildSecurityBlob.
     */
    private Certificate m_serverCertificate;

    /**
     * Converts tenant and PCI info to and from the XML strings the repository stores.
     */
    private ISiloConverter m_siloConverter;

    /**
     * Creates the silo.
     *
     * @param inputSilo silo to insert
     */
    @Transactional(value = "adminTxManager", rollbackFor = SiloServiceException.class)
    public void createSilo(Silo inputSilo) throws SiloServiceException {
        Objects.requireNonNull(inputSilo, "The silo to create must be specified.");

        verifyAdminSuperUser();

        if (!FeatureSet.getFeatureSet().isMultiTenantSupported()) {
            throw new UnsupportedOperationException("Silo creation is not supported by this product edition.");
        }

        final SiloID id = inputSilo.getID();
        // Duplicate identifiers are rejected before any password is generated or license check is
        // made.
        if (m_siloRepository.siloExists(id)) {
            throw new SiloServiceException(SiloServiceException.ErrorCode.SILO_REFERENCED,
                    "Failed to create a new silo. A silo already exists with the identifier '" + id.getID() + "'.");
        }
        // Random password for the silo's admin user; the repository receives it both as given and
        // encrypted inside the security blob.
        final String password = StringUtils.randomASCIIPassword();
        try {
            // Checked inside the try only so that its SQLException is mapped below; a refusal is
            // unchecked and rolls back under Spring's default rules.
            if (!m_licenseMgr.permitSiloSave(inputSilo)) {
                throw new UnsupportedOperationException("Failed to create silo. " +
                        "This request exceeds the maximum number of licensed assets across all silos.");
            }

            // Absent tenant or PCI info is passed on as null XML rather than converted.
            String tenantInfoXML =inputSilo.getTenantInfo() == null ? null : m_siloConverter.getTenantInfoXML(inputSilo.getTenantInfo());
            String pciInfoXML = inputSilo.getPCIInfo() == null ? null : m_siloConverter.getPCIInfoXML(inputSilo.getPCIInfo());

            // The blob pairs the admin user name derived from the silo's schema with the generated
            // password, encrypted for the server certificate.
            m_siloRepository.createSilo(inputSilo, tenantInfoXML, pciInfoXML , password,
                    buildSecurityBlob(new SiloSchema(id).getAdminUser(), password));

            // Notify the save hooks once the transaction has committed.
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                @Override
                public void afterCommit() {
                    // Runs only after a successful commit, so a rolled-back creation never reaches
                    // the save hooks.
                    siloCreated(inputSilo.getID());
                }
            });

        } catch (SiloRepositoryException | GeneralSecurityException | SiloConversionException e) {
            // Repository, encryption and conversion failures all become SiloServiceException,
            // which the rollbackFor attribute turns into a rollback.
            throw new SiloServiceException(SiloServiceException.ErrorCode.SILO_REFERENCED, "Unable to create silo", e);
        } catch (SQLException e) {
            throw new SiloServiceException(e);
        }
    }

    /**
     * Returns the repository's database server ids to permitted callers; unlike the mutators, it
     * does not check the edition.
     */
    public Collection<String> getDBServerIds(){
        verifyAdminSuperUser();

       return  m_siloRepository.getDBServerIDs();
    }


    /**
     * Unlike createSilo, it does not check that the silo exists before writing; tenant and PCI XML
     * are re-converted from the input, and null info is written as null.
     */
    @Transactional(value = "adminTxManager", rollbackFor = SiloServiceException.class)
    public void updateSilo(Silo inputSilo) throws SiloServiceException {
        Objects.requireNonNull(inputSilo, "The silo to update must be specified.");

        verifyAdminSuperUser();

        if (!FeatureSet.getFeatureSet().isMultiTenantSupported()) {
            throw new UnsupportedOperationException("Silo updates are not supported for this product edition.");
        }

        // Held in a final local so the commit callback reports the id read when the update ran.
        final SiloID siloID = inputSilo.getID();
        try {
            if (!m_licenseMgr.permitSiloSave(inputSilo)) {
                throw new UnsupportedOperationException("Failed to update silo. " +
                        "This request exceeds the maximum number of licensed assets across all silos.");
            }

            // This method should be called within a transaction managed by the admin transaction manager and automatically
            // committed or rolled back based on the documented exceptions
            TenantInfo tenantInfo = inputSilo.getTenantInfo();
            String tenantInfoXML = tenantInfo == null ? null : m_siloConverter.getTenantInfoXML(tenantInfo);


            PCIInfo pciInfo = inputSilo.getPCIInfo();
            String  pciInfoXML  =   pciInfo  ==  null   ?   null  :   m_siloConverter.getPCIInfoXML(pciInfo);
            m_siloRepository.updateSilo(inputSilo,tenantInfoXML, pciInfoXML);

            // Notify the update hooks once the transaction has committed.
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                @Override
                public void afterCommit() {
                    siloUpdated(siloID);
                }
            });
        }  catch (SiloConversionException e) {
            // The cause is logged here with the id, but the thrown exception carries only the id
            // as an argument, not the cause.
            LoggerConstants.DEFAULT_LOGGER.error("There was a problem updating the silo: {}",inputSilo.getID(), e);
            throw new SiloServiceException(SiloServiceException.ErrorCode.SILO_REFERENCED, "There was a problem updating the silo: {}", inputSilo.getID());
        } catch (SQLException e) {
            throw new SiloServiceException(e);
        }
    }

    /**
     * Removes the silo. The associated database is removed after the transaction commits.
     */
    @Transactional(value = "adminTxManager", rollbackFor = SiloServiceException.class)
    public void removeSilo(final SiloID siloID) throws SiloServiceException {
        Objects.requireNonNull(siloID, "The silo identifier must be specified.");

        verifyAdminSuperUser();

        if (!FeatureSet.getFeatureSet().isMultiTenantSupported()) {
            throw new UnsupportedOperationException("Silo deletion is not supported by this product edition.");
        }
        if (!m_siloRepository.siloExists(siloID)) {
            throw new SiloServiceException(SiloServiceException.ErrorCode.SILO_REFERENCED,
                    "Failed to delete the silo. A silo with the identifier '" + siloID.getID() + "' does not exist.");
        }

        // Only the schema rows are removed inside the transaction; the silo's database is dropped
        // after commit, so a rollback leaves it in place.
        m_siloRepository.removeSilo(new SiloSchema(siloID));

        // Delete the database for the tenant.
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
            @Override
            public void afterCommit() {
                // Database removal runs before the hooks; if it throws, no delete hook is called
                // for this silo.
                DBManager.removeSiloDB(siloID);
                // also notify hooks that silo was removed
                siloRemoved(siloID);
            }
        });
    }

    /**
     * Gets all of the silos
     */
    public Collection<Silo> getSilos() {
        verifyAdminSuperUser();
        // The mutable list is used only by the single-tenant branch; the multi-tenant branch
        // replaces it with the repository's collection.
        Collection<Silo> silos = new ArrayList<Silo>();
        if (FeatureSet.getFeatureSet().isMultiTenantSupported()) {
            silos = m_siloRepository.getSilos();
        } else {
            // for non-multitenant products, always return the default silo
            silos.add(m_siloRepository.getSilo(SiloID.DEFAULT_SILO_ID));
        }
        return silos;
    }

    /**
     * Gets the silo with the given identifier, including its tenant and PCI information.
     */
    public Silo getSilo(SiloID id) throws SiloServiceException {
        Objects.requireNonNull(id, "The silo ID cannot be null");
        verifyAdminSuperUser();
        TenantInfo t = null;
        PCIInfo p =   null;
        try {
            // Tenant and PCI XML are read and converted before the base silo is fetched, so a
            // conversion failure ends the call before the silo is loaded.
            String tenantInfoXML = m_siloRepository.getTenantInfoXML(id);
            if (tenantInfoXML != null)
                t = m_siloConverter.getTenantInfoFromXML(tenantInfoXML);

            String pciInfoXML = m_siloRepository.getPCIInfoXML(id);
            if (pciInfoXML != null)
                p = m_siloConverter.getPCIInfoFromXML(pciInfoXML);

        } catch (SiloConversionException e) {
            LoggerConstants.DEFAULT_LOGGER.error("There was a problem retrieving the silo: {}",id, e);
            throw new SiloServiceException(SiloServiceException.ErrorCode.SILO_REFERENCED, "There was a problem retrieving the silo: {}", id );
        }
        Silo silo = m_siloRepository.getSilo(id);
        // The repository's silo is returned with the converted info attached; missing XML leaves
        // the matching field null.
        silo.setPCIInfo(p);
        silo.setTenantInfo(t);
        return silo;
    }

    /**
     * Retrieves the summaries of all the silos.
     *
     * @return the summaries of the available silos.
     */
    public List<SiloSummary> getSiloSummaries() {
        verifyAdminSuperUser();
        List<SiloSummary> summaries = new ArrayList<SiloSummary>();
        if (FeatureSet.getFeatureSet().isMultiTenantSupported()) {
            // On multi-tenant editions the repository's list is returned as is; otherwise the
            // result holds exactly one summary.
            summaries = m_siloRepository.getSiloSummaries();

        } else {
            // not multi-silo, only the summary of the default silo
            summaries.add(m_siloRepository.getSiloSummary(SiloID.DEFAULT_SILO_ID));
        }
        return summaries;
    }

    /**
     * Gets the list of Silo IDs.
     *
     * @return an unmodifiable collection of silo IDs.
     */
    public Collection<String> getSiloIDs() {
        verifyAdminSuperUser();
        List<String> siloIDs = new ArrayList<String>();

        // Goes through getSiloSummaries, so single-tenant editions yield only the default silo's
        // id; with silos 'a' and 'b' the result is ['a', 'b'] in summary order.
        for (SiloSummary summary : getSiloSummaries()) {
            siloIDs.add(summary.getID().getID());
        }
        return Collections.unmodifiableCollection(siloIDs);
    }

    ///
    /// DI Goes Here
    ///

    /**
     * Set the user provider. The user is expected to be populated during a request so the
     * service knows who is using it.
     *
     * @param userProvider the request user provider
     */
    public void setRequestUserProvider(IRequestUserProvider userProvider) {
        // Required, because verifyAdminSuperUser calls this provider on every guarded method.
        m_requestUserProvider = Objects.requireNonNull(userProvider, "A request user provider must be specified");
    }

    public void setSiloRepository(SiloRepository siloRepository) {
        m_siloRepository = Objects.requireNonNull(siloRepository, "A silo repository must be specified");
    }

    /**
     * Set the server's certificate.
     *
     * @param cert the server certificate
     */
    public void setCertificate(Certificate cert) {
        // Null is accepted here; the missing certificate is only detected when a silo is created.
        m_serverCertificate = cert;
    }

    public void setSiloConverter(ISiloConverter m_siloConverter) {
        this.m_siloConverter = m_siloConverter;
    }

    /**
     * Hooks are not checked for duplicates, so adding the same hook twice makes it run twice per
     * event.
     */
    public static void addSiloPostSaveHook(ISiloPostSaveHook hook) {
        if (hook == null) {
            throw new IllegalArgumentException("hook cannot be null.");
        }

        synchronized (ms_saveHooks) {
            ms_saveHooks.add(hook);
        }
    }

    public static void addSiloPostUpdateHook(ISiloPostUpdateHook hook) {
        if (hook == null) {
            throw new IllegalArgumentException("hook cannot be null.");
        }

        synchronized (ms_updateHooks) {
            ms_updateHooks.add(hook);
        }
    }

    public static void addSiloPostDeleteHook(ISiloPostDeleteHook hook) {
        if (hook == null) {
            throw new IllegalArgumentException("hook cannot be null.");
        }

        synchronized (ms_deleteHooks) {
            ms_deleteHooks.add(hook);
        }
    }

    /**
     * Set a license manager.
     *
     * @param licenseMgr the Nexpose license manager.
     */
    public void setLicenseManager(NexposeLicenseManager licenseMgr) {
        m_licenseMgr = licenseMgr;
    }

    /**
     * Passes when the user has admin privilege, is a super user or is reserved; a null user, or
     * one with none of these, gets IllegalArgumentException before any repository work.
     */
    private void verifyAdminSuperUser() {
        final User requestUser = m_requestUserProvider.getUser();
        if ((requestUser == null) || (!requestUser.getAdminPriv() && !requestUser.isSuperUser() && !requestUser.isReserved())) {
            throw new IllegalArgumentException("Only admin super users or system users may invoke this method.");
        }
    }


    private void siloRemoved(SiloID id) {
        // Hooks run in registration order; one that throws stops the later ones in the same pass.
        for (ISiloPostDeleteHook hook : ms_deleteHooks) {
            hook.siloDelete(id);
        }
    }

    private void siloCreated(SiloID id) {
        for (ISiloPostSaveHook hook : ms_saveHooks) {
            hook.siloSaved(id);
        }
    }

    private void siloUpdated(SiloID id) {
        for (ISiloPostUpdateHook hook : ms_updateHooks) {
            hook.siloUpdated(id);
        }
    }

    /**
     * Builds credentials with a null third field, encrypts them for the single server certificate
     * under the current crypto mode, and returns the serialised blob.
     */
    private String buildSecurityBlob(String user, String password) throws GeneralSecurityException {
        if (m_serverCertificate == null) {
            throw new IllegalStateException("The generator requires a certificate to encrypt credentials with");
        }
        return new EncryptedUserCredentials(new UserCredentials(user, password, null), new Certificate[]{m_serverCertificate}, FIPSMode.getCryptoMode()).toSecurityBlob();
    }

}
