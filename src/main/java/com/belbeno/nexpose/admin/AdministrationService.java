/*
 * Provides global and per-silo administration operations, mostly by passing calls through to an
 * administration repository, with privilege annotations on many methods. Saving global settings
 * diffs the stored and submitted exclusion targets so only changed rows are written, then either
 * reapplies a whole risk model or queues a partial recalculation by criticality level, checks
 * admin rights for the correlation flag, and unmerges sites when correlation is switched off.
 * Certificate methods parse PEM text with the standard X.509 factory and write the result either
 * into a per-silo scan keystore repository or into the web keystore under one fixed alias, where a
 * replacement must keep the existing public key. Backup listing reads the properties entry inside
 * each zip archive and compares database versions to decide whether a backup is restorable. Every
 * instance field is set through a setter that rejects null.
 */
package com.belbeno.nexpose.admin;

import com.google.common.eventbus.EventBus;
import com.belbeno.cert.CertificateRequestGenerator;
import com.belbeno.credential.cert.KeyStoreManager;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.net.AddressRange;
import com.belbeno.net.DNSName;
import com.belbeno.net.IPAddress;
import com.belbeno.nex.domain.tag.TagCriticalityLevel;
import com.belbeno.nex.system.event.ConsoleUpdateEvent;
import com.belbeno.nex.system.rbac.privilege.PrivilegeException;
import com.belbeno.nex.system.rbac.privilege.aop.RequiresPrivilege;
import com.belbeno.nex.system.silo.SiloSetting;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.admin.AdministrationServiceException.ErrorCode;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.risk.RiskConfig;
import com.belbeno.nexpose.risk.RiskModel;
import com.belbeno.nexpose.risk.RiskService;
import com.belbeno.nexpose.risk.service.RiskServiceException;
import com.belbeno.nexpose.scheduler.ScheduleExportUID;
import com.belbeno.nexpose.site.CrossSiteUnmergeService;
import com.belbeno.xml.XmlTreeWalker;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bouncycastle.asn1.x509.X509Name;
import org.joda.time.Period;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.belbeno.contracts.Contracts.nonNullValue;
import static com.belbeno.lang.Collections.listOfAll;
import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;
import static com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_ALL_PRIVILEGE;
import static com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_CONFIGURE_SETTINGS;
import static com.belbeno.nexpose.log.LogUtils.forSilo;
import static com.belbeno.nexpose.log.LogUtils.forUser;
import static com.belbeno.nexpose.log.LogUtils.format;

/**
 * Service for global administration
 */
@Service
public class AdministrationService {
    private AdministrationRepository m_administrationRepository;
    private RiskService m_riskService;
    private ScanKeyStoreFileRepository m_scanKeyStoreFileRepository;
    private IRequestUserProvider m_requestUserProvider;
    private CrossSiteUnmergeService m_crossSiteUnmergeService;
    private ISiloIDProvider m_siloIDProvider;
    private KeyStoreManager m_webKeyStoreManager;
    /**
     * Alias of the web server's key entry in the web keystore; importCertificate, createCSR and
     * addCertificateChain all read or replace this one entry.
     */
    private static final String NSC_WEB_CERTIFICATE_ALIAS = "nscweb";
    /**
     * Base directory for the backups folder read by getBackupListing and for the plugin keystore
     * path used by addCertificateChain.
     */
    private File m_nscRootDir;
    /**
     * Only tested for existence before importCertificate and createCSR run; the reads and writes
     * themselves go through m_webKeyStoreManager.
     */
    private File m_webKeyStoreFile;

    /**
     * Stays null until setEventBus is called, and fireConsoleUpdateEvent skips posting in that
     * case.
     */
    private EventBus m_eventBus;

    /// Plugin keystore path relative to the NSC root dir
    @SuppressWarnings("squid:S1313") //Do not migrate - Avoid hardcoding IP addresses: this is file path literal
    private static final String PLUGIN_KEYSTORE_PATH = "plugins/conf/ssl/cacerts";

    /// Java home directory, taken from the java.home system property
    private static final File JAVA_HOME_PATH = new File(System.getProperty("java.home"));
    /// Default Java cacerts path (relative to java.home)
    @SuppressWarnings("squid:S1313") //Do not migrate - Avoid hardcoding IP addresses: this is file path literal
    private static final String JAVA_DEFAULT_CACERTS_PATH = "lib/security/cacerts";

    public void setRiskService(RiskService riskService) {
        // Like every setter here, this fails with a NullPointerException carrying the given
        // message when passed null.
        m_riskService = Objects.requireNonNull(riskService, "The risk service parameter cannot be null");
    }

    public void setRequestUserProvider(IRequestUserProvider requestUserProvider) {
        m_requestUserProvider = Objects.requireNonNull(requestUserProvider, "The request user provider cannot be null");
    }

    public void setCrossSiteUnmergeService(CrossSiteUnmergeService crossSiteUnmergeService) {
        m_crossSiteUnmergeService = Objects.requireNonNull(crossSiteUnmergeService, "The cross site unmerge service cannot be null");
    }

    public void setAdministrationRepository(AdministrationRepository administrationRepository) {
        m_administrationRepository = Objects.requireNonNull(administrationRepository, "The administration repository cannot be null");
    }

    public void setScanKeyStoreFileRepository(ScanKeyStoreFileRepository scanKeyStoreFileRepository) {
        m_scanKeyStoreFileRepository = Objects.requireNonNull(scanKeyStoreFileRepository, "The ScanKeyStoreFileRepository cannot be null");
    }

    public void setWebKeyStoreManager(KeyStoreManager webKeyStoreManager) {
        m_webKeyStoreManager = Objects.requireNonNull(webKeyStoreManager, "The nsc web keystore manager parameter cannot be null");
    }

    public void setSiloIDProvider(ISiloIDProvider siloIDProvider) {
        m_siloIDProvider = Objects.requireNonNull(siloIDProvider, "The silo ID provider parameter cannot be null");
    }

    public void setWebKeyStoreFile(File keyStoreFile) {
        m_webKeyStoreFile = Objects.requireNonNull(keyStoreFile, "The web key store file parameter cannot be null");
    }

    public void setEventBus(EventBus eventBus) {
        m_eventBus = Objects.requireNonNull(eventBus, "The event bus parameter cannot be null");
    }

    public void setNscRootDirectory(File nscRootDir) throws IOException {
        // Stored as given; the directory's existence is not checked here, so callers test the
        // paths they derive from it.
        m_nscRootDir = Objects.requireNonNull(nscRootDir, "The nsc root dir cannot be null.");
    }

    /**
     * {@code global-settings} Query the nexpose {@code global-settings} for your environment
     *
     * @return {@code global-settings}
     */
    @RequiresPrivilege(GLOBAL_CONFIGURE_SETTINGS)
    public GlobalSettings getGlobalSettings() {
        // The returned object carries the risk config, risk model ID, exclusion targets and
        // correlation flag that saveGlobalSettings compares against.
        return m_administrationRepository.getGlobalSettings();
    }

    /**
     * @param setting    the silo setting to read
     * @return {@link ScheduleExportUID} object
     */
    public ScheduleExportUID getSiloSetting(SiloSetting setting) {
        // The raw stored value is wrapped in a ScheduleExportUID whichever setting is read.
        return new ScheduleExportUID(m_administrationRepository.getSiloSetting(setting));
    }

    /**
     * @param setting    the silo setting to update
     * @param settingValue    string value of the setting
     */
    public void updateSiloSetting(SiloSetting setting, String settingValue) {
        // The string is written straight through with no privilege annotation and no validation at
        // this level.
        m_administrationRepository.updateSiloSetting(setting, settingValue);
    }

    /**
     * {@code global-settings-save} Modify the nexpose {@code global-settings} for your environment
     *
     * @param globalSettings The global settings to save
     * @throws RiskServiceException
     */
    @Transactional(rollbackFor = RiskServiceException.class)
    @RequiresPrivilege(GLOBAL_CONFIGURE_SETTINGS)
    public void saveGlobalSettings(GlobalSettings globalSettings) throws RiskServiceException {
        // Input is checked before anything is read or written, so a null or invalid argument
        // leaves stored state untouched.
        Objects.requireNonNull(globalSettings, "The cfg parameter cannot be null");

        // Invalid modifiers abort with an unchecked exception before any write has happened.
        if (!RiskConfig.isValid(globalSettings.getRiskConfig())) {
            throw new RuntimeException("Risk modifiers are invalid.");
        }

        // Snapshot of the stored settings taken before any write; it drives the exclusion diff,
        // the choice of risk recalculation and the correlation checks below.
        GlobalSettings oldSettings = m_administrationRepository.getGlobalSettings();
        RiskConfig oldRiskConfig = oldSettings.getRiskConfig();

        // The six lists are outputs of diff: for ranges and for hosts, the entries only in the old
        // set, in both sets, and only in the new set.
        ArrayList<AddressRange<IPAddress>> oldOnlyRanges = new ArrayList<>();
        ArrayList<AddressRange<IPAddress>> commonRanges = new ArrayList<>();
        ArrayList<AddressRange<IPAddress>> newOnlyRanges = new ArrayList<>();
        ArrayList<DNSName> oldOnlyHosts = new ArrayList<>();
        ArrayList<DNSName> commonHosts = new ArrayList<>();
        ArrayList<DNSName> newOnlyHosts = new ArrayList<>();

        // Example: old ranges {A, B} and new ranges {B, C} give oldOnly [A], common [B], newOnly
        // [C], so A is removed, C is created and B is left untouched.
        oldSettings.getExcludedScanTargets().diff(globalSettings.getExcludedScanTargets(), oldOnlyRanges, commonRanges, newOnlyRanges, oldOnlyHosts, commonHosts, newOnlyHosts);

        // The guard only skips the loops; when all four difference lists are empty, each loop
        // would do nothing anyway.
        if ((oldOnlyRanges.size() != 0) || (newOnlyRanges.size() != 0) ||
            (oldOnlyHosts.size() != 0) || (newOnlyHosts.size() != 0)) {
            // anything except set intersections requires us to make changes to the database:
            for (AddressRange range : oldOnlyRanges) {
                // Removal is keyed by the range's start and end addresses.
                m_administrationRepository.removeGlobalExclusionIPRange(range.from(), range.to());
            }

            for (AddressRange range : newOnlyRanges) {
                m_administrationRepository.createGlobalExclusionIPRange(range.from(), range.to());
            }

            for (DNSName host : oldOnlyHosts) {
                // Hosts are keyed by canonical name for both removal and creation.
                m_administrationRepository.removeGlobalExclusionHost(host.getCanonicalName());
            }

            for (DNSName host : newOnlyHosts) {
                m_administrationRepository.createGlobalExclusionHost(host.getCanonicalName());
            }
        }

        RiskConfig newRiskConfig = globalSettings.getRiskConfig();
        try {
            // Any failure here is rethrown unchecked, which makes the Spring transaction roll
            // back, including the exclusion edits made above.
            m_administrationRepository.updateRiskConfig(newRiskConfig);
        } catch (Exception e) {
            throw new RuntimeException("Unable to update the risk configuration.");
        }

        String newRiskModelID = globalSettings.getRiskModelID();
        // A full model reapplication happens when the model ID changed or the recalculation
        // duration is anything other than "do_not_recalculate". Example: same model with duration
        // "do_not_recalculate" falls through to the per-modifier branch.
        if (!oldSettings.getRiskModelID().equals(newRiskModelID) || !"do_not_recalculate".equals(globalSettings.getRecalculationDuration())) {
            // An unknown model ID aborts with an unchecked exception, rolling back the writes made
            // so far.
            RiskModel riskModel = m_riskService.getRiskModel(newRiskModelID);
            if (riskModel == null) {
                throw new RuntimeException("Risk model not found.");
            }
            m_riskService.applyRiskModel(riskModel, globalSettings.getRecalculationDuration());
        } else if (!oldRiskConfig.equals(newRiskConfig) && !newRiskConfig.isModifyRiskScoresOnScan()) {
            // Collects the criticality levels whose scores must be recomputed.
            Set<TagCriticalityLevel> updatedRiskConfigs = new HashSet<>();
            // if the updated configs are any different from the new ones then either "modifyRiskScoresOnScan" is true
            // and we should not recalc (the recalc will occur on scans instead)
            if (newRiskConfig.isIncludeRiskModifier() != oldRiskConfig.isIncludeRiskModifier() || (newRiskConfig.isModifyRiskScoresOnScan() != oldRiskConfig.isModifyRiskScoresOnScan())) {
                // include risk modifier was just enabled/disabled, or modifying
                // risk scores on scans was just enabled/disabled
                for (TagCriticalityLevel level : TagCriticalityLevel.values()) {
                    // Toggling modifier inclusion, or turning on-scan modification off (new is
                    // false on this path, so only a true-to-false change reaches here), affects
                    // every level, so all levels are queued.
                    updatedRiskConfigs.add(level);
                }
            } else if (newRiskConfig.isIncludeRiskModifier()) {
                // With modifiers included, only levels whose modifier value changed are queued.
                // Example: only the high modifier moving from 1.5 to 2.0 yields {HIGH}.
                if (newRiskConfig.getVeryHighRiskModifier() != oldRiskConfig.getVeryHighRiskModifier()) {
                    updatedRiskConfigs.add(TagCriticalityLevel.VERY_HIGH);
                }
                if (newRiskConfig.getHighRiskModifier() != oldRiskConfig.getHighRiskModifier()) {
                    updatedRiskConfigs.add(TagCriticalityLevel.HIGH);
                }
                if (newRiskConfig.getMediumRiskModifier() != oldRiskConfig.getMediumRiskModifier()) {
                    updatedRiskConfigs.add(TagCriticalityLevel.MEDIUM);
                }
                if (newRiskConfig.getLowRiskModifier() != oldRiskConfig.getLowRiskModifier()) {
                    updatedRiskConfigs.add(TagCriticalityLevel.LOW);
                }
                if (newRiskConfig.getVeryLowRiskModifier() != oldRiskConfig.getVeryLowRiskModifier()) {
                    updatedRiskConfigs.add(TagCriticalityLevel.VERY_LOW);
                }
            }

            // The set is empty when none of the checked fields differ, for example when modifier
            // values change while inclusion stays off in both configs.
            if (updatedRiskConfigs.isEmpty()) {
                DEFAULT_LOGGER.warn("Skipping risk modifier recalculations: No modifiers have changed.");
            } else {
                m_riskService.applyRiskConfigChanges(updatedRiskConfigs);
            }
        }

        // Prevent non-admin users from updating the assetCorrelationEnabled setting
        if (globalSettings.isCrossSiteCorrelationEnabled() != oldSettings.isCrossSiteCorrelationEnabled()) {
            // Admin rights are required only when the flag actually changes, so non-admins can
            // still save other settings if they leave it as it was.
            User user = m_requestUserProvider.getUser();
            if (!user.isAdmin()) {
                throw new PrivilegeException("Insufficient privileges to save asset correlation setting");
            }
        }

        // The repository receives both the new and the previous settings.
        m_administrationRepository.updateSiloSettings(globalSettings, oldSettings);

        // Only a true-to-false change triggers unmerging, and it runs after the settings have been
        // saved; enabling correlation does nothing here.
        if (!globalSettings.isCrossSiteCorrelationEnabled() && oldSettings.isCrossSiteCorrelationEnabled()) {
            m_crossSiteUnmergeService.unmergeSites();
        }
    }

    /**
     * Gets the risk modifier configs for the console.
     * @return the risk modifier configs for the console
     */
    @RequiresPrivilege(GLOBAL_CONFIGURE_SETTINGS)
    public RiskConfig getRiskConfig() {
        return m_administrationRepository.getRiskConfig();
    }

    /**
     * If Risk Level isn't included then use Risk Score rather than Risk
     * @return boolean
     */
    public boolean isIncludeRiskModifier() {
        // Reads the config from the repository on each call and, unlike getRiskConfig, has no
        // privilege annotation.
        return m_administrationRepository.getRiskConfig().isIncludeRiskModifier();
    }

    /**
     * @param period nscpv retention period
     */
    @RequiresPrivilege(GLOBAL_ALL_PRIVILEGE)
    public void setAssetRetentionPeriod(Period period) {
        // The six retention accessors pass Joda Period values straight through to the repository,
        // and each requires the global all privilege.
        m_administrationRepository.setAssetRetentionPeriod(period);
    }

    /**
     * @return nscpv retention period
     */
    @RequiresPrivilege(GLOBAL_ALL_PRIVILEGE)
    public Period getAssetRetentionPeriod() {
        return m_administrationRepository.getAssetRetentionPeriod();
    }

    /**
     * @param period report retention period
     */
    @RequiresPrivilege(GLOBAL_ALL_PRIVILEGE)
    public void setReportRetentionPeriod(Period period) {
        m_administrationRepository.setReportRetentionPeriod(period);
    }

    /**
     * @return report retention period
     */
    @RequiresPrivilege(GLOBAL_ALL_PRIVILEGE)
    public Period getReportRetentionPeriod() {
        return m_administrationRepository.getReportRetentionPeriod();
    }

    /**
     * @param period scan retention period
     */
    @RequiresPrivilege(GLOBAL_ALL_PRIVILEGE)
    public void setScanRetentionPeriod(Period period) {
        m_administrationRepository.setScanRetentionPeriod(period);
    }

    /**
     * @return scan retention period
     */
    @RequiresPrivilege(GLOBAL_ALL_PRIVILEGE)
    public Period getScanRetentionPeriod() {
        return m_administrationRepository.getScanRetentionPeriod();
    }

    /**
     * Get the list of custom certificates
     * @return the list of certificates
     */
    public List<X509Certificate> getCustomCertificates(SiloID siloID) throws AdministrationServiceException {
        KeyStore nscKeyStore;
        List<X509Certificate> certificates = new ArrayList<>();

        try {
            // The silo's keystore is fetched from the repository on every call.
            nscKeyStore = m_scanKeyStoreFileRepository.getKeystore(siloID);

            // Collect the certificates stored under each alias of the keystore
            Enumeration<String> aliasEnum = nscKeyStore.aliases();
            while (aliasEnum.hasMoreElements()) {
                // Aliases are visited in the keystore's own order; by the KeyStore contract, a key
                // entry contributes the first certificate of its chain.
                certificates.add((X509Certificate) nscKeyStore.getCertificate(aliasEnum.nextElement()));
            }
            return certificates;

        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            // This handler only logs; the throw after the try block is reached only from here,
            // because the success path returns inside the try.
            DEFAULT_LOGGER.error(LogUtils.format("Certificates could not be read from the custom keystore", forSilo(siloID)), e);
        }

        throw new AdministrationServiceException(ErrorCode.COULD_NOT_GET_CERTIFICATES,
                "Certificates could not be read from the custom keystore");
    }

    /**
     * Add the certificates in the PEM string into the custom keystore
     * @param certificateChain This is the PEM string to add
     * @return alias List of the alias for the certificates in the PEM
     * @throws AdministrationServiceException
     */
    @RequiresPrivilege(GLOBAL_CONFIGURE_SETTINGS)
    public List<String> addCertificates(SiloID siloID, String certificateChain) throws AdministrationServiceException {

        List<String> alias = new ArrayList<String>();

        // Make sure the cert is OK, and get a list of certs
        Collection<? extends Certificate> nCertificate = null;
        try {
            // generateCertificates reads every certificate in the text, so several concatenated
            // PEM blocks are all imported.
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            InputStream stream = new ByteArrayInputStream(certificateChain.getBytes());
            nCertificate = factory.generateCertificates(stream);
        } catch (CertificateException e) {
            DEFAULT_LOGGER.error(LogUtils.format("Could not parse certificate for import", forSilo(siloID)), e);
            throw new AdministrationServiceException(ErrorCode.COULD_NOT_IMPORT_CERTIFICATES,
                    "Could not parse certificate for import");
        }

        // Empty or certificate-free input can parse to an empty collection instead of failing,
        // hence this explicit check.
        if (nCertificate.size() == 0) {
            DEFAULT_LOGGER.error(LogUtils.format("No certificates were found for import", forSilo(siloID)));
            throw new AdministrationServiceException(ErrorCode.NO_CERTIFICATES_TO_IMPORT,
                    "No certificates were found for import");
        }

        try {
            // The cast relies on the X.509 factory producing X509Certificate instances; the
            // aliases returned are whatever the repository assigns.
            alias.addAll(m_scanKeyStoreFileRepository.addCertificatesToKeyStore(siloID, (Collection<X509Certificate>) nCertificate));

        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            DEFAULT_LOGGER.error(LogUtils.format("Certificates could not be written to the custom keystore", forSilo(siloID)), e);
            throw new AdministrationServiceException(ErrorCode.COULD_NOT_ADD_CERTIFICATES,
                    "Certificates could not be written to the custom keystore");
        }

        return alias;
    }

    /**
     * Remove the certificate given by the alias from the custom keystore
     * @param alias
     * @throws AdministrationServiceException
     */
    @RequiresPrivilege(GLOBAL_CONFIGURE_SETTINGS)
    public void removeCertificate(SiloID siloID, String alias) throws AdministrationServiceException, ScanKeyStoreFileRepositoryException {

        try {
            // Keystore and IO failures are mapped to COULD_NOT_REMOVE_CERTIFICATES, while
            // ScanKeyStoreFileRepositoryException reaches the caller unchanged.
            m_scanKeyStoreFileRepository.removeCertificatesFromKeyStore(siloID, alias);

        } catch (NoSuchAlgorithmException | CertificateException | KeyStoreException | IOException e) {
            DEFAULT_LOGGER.error(LogUtils.format("Certificates could not be removed from the custom keystore", forSilo(siloID)), e);
            throw new AdministrationServiceException(ErrorCode.COULD_NOT_REMOVE_CERTIFICATES,
                    "Certificates could not be removed from the custom keystore");
        }
    }

    /**
     * Import a signed certificate and update the web keystore.
     *
     * @param certificatePEM
     * @throws AdministrationServiceException
     */
    @RequiresPrivilege(GLOBAL_ALL_PRIVILEGE)
    public void importCertificate(String certificatePEM) throws AdministrationServiceException {
        DEFAULT_LOGGER.info("Importing signed certificate to web keystore.");

        // Without an existing web keystore file there is no key pair under the alias to attach the
        // signed certificate to, so the import is refused up front.
        if (!m_webKeyStoreFile.exists()) {
            throw new AdministrationServiceException(AdministrationServiceException.ErrorCode.CERTIFICATE_NOT_FOUND,
                    "Cannot import signed certificate. Create a custom certificate/keypair first.");
        }

        try {
            X509Certificate existingCertificate = (X509Certificate) m_webKeyStoreManager.getCertificate(NSC_WEB_CERTIFICATE_ALIAS);

            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            X509Certificate newX509Certificate = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(certificatePEM.getBytes()));

            // The encoded public keys must be byte-for-byte equal, so the new certificate matches
            // the key pair already held under the alias.
            if (!Arrays.equals(existingCertificate.getPublicKey().getEncoded(), newX509Certificate.getPublicKey().getEncoded()))
            {
                DEFAULT_LOGGER.debug("Certificate public keys don't match.\n Existing certificate's public key: {}.\n New certificate's public key: {}.",
                        existingCertificate.getPublicKey(), newX509Certificate.getPublicKey());
                throw new AdministrationServiceException(ErrorCode.COULD_NOT_IMPORT_CERTIFICATES,
                        "The public key of the imported certificate does not match the public key of the existing certificate.");
            }

            // The stored chain becomes a single certificate, and flush then persists the keystore.
            m_webKeyStoreManager.replaceKeyCertificate(NSC_WEB_CERTIFICATE_ALIAS, new Certificate[]{newX509Certificate});
            m_webKeyStoreManager.flush();
        } catch (Exception e) {
            throw new AdministrationServiceException(ErrorCode.COULD_NOT_IMPORT_CERTIFICATES,
                    "There was an error while importing certificate. Make sure that the entered certificate is valid.", e);
        }
    }

    @RequiresPrivilege(GLOBAL_CONFIGURE_SETTINGS)
    public void createCSR(PrintStream outputStream)
            throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, InstantiationException, IOException, GeneralSecurityException, AdministrationServiceException {

        // Same precondition as importCertificate: the CSR is built from the key pair under the web
        // alias and written to the given stream.
        if (!m_webKeyStoreFile.exists()) {
            throw new AdministrationServiceException(AdministrationServiceException.ErrorCode.CERTIFICATE_NOT_FOUND,
                    "Cannot generate CSR. Create a custom certificate/keypair first.");
        }

        CertificateRequestGenerator.generateCSR(m_webKeyStoreManager, NSC_WEB_CERTIFICATE_ALIAS, outputStream);
    }

    /**
     * Import a signed certificate chain into the web keystore.
     *
     * @param certificateChainPEM the certificate chain to import in PEM format
     * @throws AdministrationServiceException if the certificate chain is not valid or it could not be imported
     */
    @RequiresPrivilege(GLOBAL_ALL_PRIVILEGE)
    public void addCertificateChain(String certificateChainPEM) throws AdministrationServiceException {
        // Silo and user are resolved up front so every log line can carry them; nonNullValue fails
        // if either is missing.
        SiloID siloID = nonNullValue(m_siloIDProvider.getID(), "silo ID");
        User user = nonNullValue(m_requestUserProvider.getUser(), "user");
        DEFAULT_LOGGER.info(format("Starting certificate chain import.", forUser(user.getUserID(), siloID.toString())));

        CertPath certPath = null;
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            // PEM is ASCII text, so the bytes are taken in US-ASCII explicitly.
            InputStream stream = new ByteArrayInputStream(certificateChainPEM.getBytes("US-ASCII"));
            Collection<? extends Certificate> nCertificate = factory.generateCertificates(stream);
            List<Certificate> certificates = listOfAll(nCertificate);

            // The path keeps the order of the PEM blocks, and X.509 cert paths run from the target
            // toward the anchor, so the leaf must come first.
            certPath = factory.generateCertPath(certificates);

        } catch (CertificateException | UnsupportedEncodingException e) {
            DEFAULT_LOGGER.error(format("There was an error constructing the certificate path.", forUser(user.getUserID(), siloID.toString())), e);
            throw new AdministrationServiceException(ErrorCode.COULD_NOT_IMPORT_CERTIFICATES,
                    "Error while importing certificate chain.");
        }
        DEFAULT_LOGGER.info(format("Validating certificate chain.", forUser(user.getUserID(), siloID.toString())));

        PKIXCertPathValidatorResult validationResult = null;
        try {
            // Holds exactly two stores: either the plugin store or the Java default store, plus
            // the silo's scan keystore.
            final List<File> trustedKeyStores = new ArrayList<>(2);

            // Add the default Java cacerts keystore to the list of trusted stores.
            File javaDefaultStore = new File(JAVA_HOME_PATH, JAVA_DEFAULT_CACERTS_PATH);

            // Add the plugin(s) keystore to trusted stores if available, use the Java default cacerts if not available
            File pluginPath = new File(m_nscRootDir, PLUGIN_KEYSTORE_PATH);

            // The plugin store replaces the Java default store rather than joining it, so only one
            // of the two supplies trust anchors.
            if (pluginPath.exists() && pluginPath.isFile()) {
                trustedKeyStores.add(pluginPath);
            } else {
                trustedKeyStores.add(javaDefaultStore);
            }

            // Add the custom scan keystore to the list of trusted stores.
            Path scanKeyStoreFilePath = m_scanKeyStoreFileRepository.getKeystorePath(siloID);
            // Trusting the silo's scan keystore lets certificates added through addCertificates
            // act as anchors for the chain.
            trustedKeyStores.add(scanKeyStoreFilePath.toFile());

            // Validate the cert chain.
            validationResult = m_webKeyStoreManager.validateCertificateChain(certPath.getCertificates().toArray(new X509Certificate[0]), trustedKeyStores);

        } catch (KeyStoreException | InvalidAlgorithmParameterException | CertificateException | NoSuchAlgorithmException
                | CertPathValidatorException | IOException e) {
            DEFAULT_LOGGER.error(format("The certificate path is invalid.", forUser(user.getUserID(), siloID.toString())), e);
            throw new AdministrationServiceException(ErrorCode.CERTIFICATE_CHAIN_NOT_VALID,
                    "Error while importing certificate chain.");
        }
        try {
            X509Certificate existingWebCertificate = (X509Certificate) m_webKeyStoreManager.getCertificate(NSC_WEB_CERTIFICATE_ALIAS);

            // The validator's result gives the public key of the chain's target; only when it
            // equals the key under the web alias does the whole chain, leaf first, replace the
            // stored one before being flushed.
            if (existingWebCertificate.getPublicKey().equals(validationResult.getPublicKey())) {
                m_webKeyStoreManager.replaceKeyCertificate(NSC_WEB_CERTIFICATE_ALIAS, certPath.getCertificates().toArray(new Certificate[0]));
                m_webKeyStoreManager.flush();
            } else {
                String errorMessage = "The public key of the imported certificate chain does not match the public key of the existing certificate.";
                DEFAULT_LOGGER.error(format(errorMessage, forUser(user.getUserID(), siloID.toString())));
                throw new AdministrationServiceException(ErrorCode.COULD_NOT_ADD_CERTIFICATES, errorMessage);
            }
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            String errorMessage = "The existing web certificate could not be replaced.";
            DEFAULT_LOGGER.error(format(errorMessage, forUser(user.getUserID(), siloID.toString())), e);
            throw new AdministrationServiceException(ErrorCode.COULD_NOT_GET_CERTIFICATES, errorMessage);
        }

        DEFAULT_LOGGER.info(format("Successfully imported certificate chain!", forUser(user.getUserID(), siloID.toString())));
    }

    @Transactional
    @RequiresPrivilege(GLOBAL_ALL_PRIVILEGE)
    public SharedSecret getSharedSecret(final long ttlSeconds) {
        // An existing current secret is returned as is and ttlSeconds is ignored; only when none
        // exists is a random secret built with this TTL and stored, in the same transaction as the
        // read.
        SharedSecret currentSecret = m_administrationRepository.getCurrentSharedSecret();
        if (null == currentSecret) {
            currentSecret = new SharedSecret.Builder().withRandomKeyData().withTimeToLiveInSeconds(ttlSeconds).build();
            m_administrationRepository.addSharedSecret(currentSecret);
        }
        return currentSecret;
    }

    public SharedSecret getCurrentSharedSecret() {
        // Neither creates a secret nor checks privileges, and returns whatever the repository
        // holds.
        return m_administrationRepository.getCurrentSharedSecret();
    }

    @Transactional
    @RequiresPrivilege(GLOBAL_ALL_PRIVILEGE)
    public void removeSharedSecret(final SharedSecret secret) {
        m_administrationRepository.removeSharedSecret(secret);
    }

    /**
     * Convenience method
     * @return the version of the current database management system
     */
    @RequiresPrivilege(GLOBAL_ALL_PRIVILEGE)
    public String getCurrentDBMSVersion() {
        return m_administrationRepository.getCurrentDBMSVersion();
    }

    /**
     * get the list of Backups on the system
     * @return a list of Backup objects
     * @throws IOException
     */
    public List<Backup> getBackupListing() throws IOException {
        // A missing backups folder yields an empty list.
        File backupFolder = new File(m_nscRootDir, "backups");
        List<Backup> list = new LinkedList<Backup>();
        if (backupFolder.exists()) {

            File[] files = backupFolder.listFiles();
            for (int index = 0; index < files.length; index++) {
                File file = files[index];
                // Matches ".zip" anywhere in the name, not only as a suffix; for example,
                // "a.zip.old" is included.
                if (file.getName().indexOf(".zip") != -1) {
                    // Each archive is opened in turn, so an IOException from any one of them
                    // aborts the whole listing.
                    list.add(handleBackupFile(file));
                }
            }
        }
        return list;
    }

    public Backup handleBackupFile(File file) throws IOException {
        ZipInputStream zis = null;
        // If the archive has no INFO.txt entry, this Backup is returned with its fields unset.
        Backup backup = new Backup();
        try {
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));
            ZipEntry ze = null;
            while ((ze = zis.getNextEntry()) != null) {
                // Only an entry named exactly INFO.txt, at the archive root, is read.
                if ("INFO.txt".equals(ze.getName())) {
                    Properties props = new Properties();
                    // The ZipInputStream reports end of stream at the end of the current entry, so
                    // load reads only INFO.txt.
                    props.load(zis);

                    backup.setTime(props.getProperty("time"));
                    backup.setDescription(props.getProperty("description", "Nexpose backup"));
                    backup.setVersion(props.getProperty("version"));
                    // Size and name come from the archive file itself, not from the properties.
                    backup.setLength(file.length());
                    backup.setName(file.getName());
                    String currentPostgresVersion = null;
                    try {
                        // The version lookup runs synchronously as an admin task in the default
                        // silo; any failure, including an Error, is logged and leaves the version
                        // null.
                        currentPostgresVersion = new AdminSiloTask<>("get-postgres-version-for-backup-handler", SiloID.DEFAULT_SILO_ID, () -> this.m_administrationRepository.getCurrentDBMSVersion()).runSynchronously();
                    } catch (Throwable t) {
                        DEFAULT_LOGGER.warn("Failed to retrieve current postgres version from the databse.", t);
                    }
                    boolean isCompatible = false;
                    // Compatibility means both version strings map to the same
                    // BackupPostgresVersion value.
                    if (BackupPostgresVersion.fromString(currentPostgresVersion) == BackupPostgresVersion.fromString(props.getProperty("postgresVersion"))) {
                        isCompatible = true;
                    }
                    backup.setPostgresVersion(props.getProperty("postgresVersion"));
                    backup.setPlatformIndependent(Boolean.valueOf(props.getProperty("platformIndependent")));
                    // Restorable when platform-independent or version-compatible. Example:
                    // platformIndependent "true" with differing versions gives true; a missing
                    // property parses as false, so only a version match helps.
                    backup.setRestorable(Boolean.valueOf(backup.isPlatformIndependent() || isCompatible));
                    zis.closeEntry();
                    // Entries after INFO.txt are never read.
                    break;
                }
                zis.closeEntry();
            }
            zis.close();
        } finally {
            if (zis != null) {
                // The close in finally also covers paths where an exception skipped the explicit
                // close above.
                zis.close();
            }
        }
        return backup;
    }

    public String getCertificateDetailsXML(X509Certificate[] cert) {
        // Only cert[0] is described, so the array must be non-empty; any further elements are
        // ignored.
        String xmlreturn = "";

        xmlreturn += "<Certificate>\n";

        // Extract the subject names
        String subject = cert[0].getSubjectDN().toString();
        // X509Name splits the DN into parallel OID and value vectors, so the index of an OID also
        // locates its value.
        X509Name subName = new X509Name(subject);
        Vector<?> subAttr = subName.getValues();
        Vector<?> subOid = subName.getOIDs();

        xmlreturn += "   <Subject ";
        // Only the first occurrence of each attribute is emitted, absent attributes are omitted,
        // and values are XML-escaped. Example: subject "CN=host, O=Org" gives <Subject  CN="host"
        // O="Org"/>.
        if (subOid.indexOf(X509Name.CN) != -1) {
            String value = subAttr.elementAt(subOid.indexOf(X509Name.CN)).toString();
            xmlreturn += " CN=\"" + XmlTreeWalker.convertToXmlEntities(value) + "\"";
        }

        if (subOid.indexOf(X509Name.OU) != -1) {
            String value = subAttr.elementAt(subOid.indexOf(X509Name.OU)).toString();
            xmlreturn += " OU=\"" + XmlTreeWalker.convertToXmlEntities(value) + "\"";
        }

        if (subOid.indexOf(X509Name.O) != -1) {
            String value = subAttr.elementAt(subOid.indexOf(X509Name.O)).toString();
            xmlreturn += " O=\"" + XmlTreeWalker.convertToXmlEntities(value) + "\"";
        }
        xmlreturn += "/>\n";

        // Extract the issuer names
        X509Name issName = new X509Name(cert[0].getIssuerDN().toString());
        Vector<?> issAttr = issName.getValues();
        Vector<?> issOid = issName.getOIDs();

        xmlreturn += "   <Issuer ";
        if (issOid.indexOf(X509Name.CN) != -1) {
            String value = issAttr.elementAt(issOid.indexOf(X509Name.CN)).toString();
            xmlreturn += " CN=\"" + XmlTreeWalker.convertToXmlEntities(value) + "\"";
        }

        if (issOid.indexOf(X509Name.OU) != -1) {
            String value = issAttr.elementAt(issOid.indexOf(X509Name.OU)).toString();
            xmlreturn += " OU=\"" + XmlTreeWalker.convertToXmlEntities(value) + "\"";
        }

        if (issOid.indexOf(X509Name.O) != -1) {
            String value = issAttr.elementAt(issOid.indexOf(X509Name.O)).toString();
            xmlreturn += " O=\"" + XmlTreeWalker.convertToXmlEntities(value) + "\"";
        }
        xmlreturn += "/>\n";

        //Add the validity date
        DateFormat df = DateFormat.getDateInstance();

        xmlreturn += "   <Validity validFrom=\"";
        xmlreturn += df.format(cert[0].getNotBefore());

        xmlreturn += "\" validUntil=\"";
        xmlreturn += df.format(cert[0].getNotAfter());
        xmlreturn += "\"/>\n";

        xmlreturn += "</Certificate>\n";

        return xmlreturn;
    }

    public Boolean doesBackupExist() {
        // True when at least one backup is scheduled.
        return m_administrationRepository.countScheduledBackups().intValue() != 0;
    }

    public Boolean doesMaintenanceExist() {
        return m_administrationRepository.countScheduledMaintenance().intValue() != 0;
    }

    /**
     * Fires an event on the event bus ({@link #m_eventBus}) indicating that a console update of the given type has taken place.
     *
     * @param type type of the update event.
     */
    public void fireConsoleUpdateEvent(ConsoleUpdateEvent.UpdateStatus type) {
        // A missing bus is tolerated, and any exception from posting is logged and swallowed, so
        // callers never fail because of event delivery.
        try {
            if (m_eventBus != null) {
                m_eventBus.post(new ConsoleUpdateEvent(type));
            }
        } catch (Exception e) {
            DEFAULT_LOGGER.error("Could not post an event to the event bus.", e);
        }
    }

    /**
     * @param id id of the distributed scan global settings
     * @return list of SharedScanEngines and Reporting settings
     */
    public GlobalDistribution getGlobalDistribution(GlobalDistributionID id) {
        return m_administrationRepository.getGlobalDistribution(id);
    }

    /**
     * Update distributed scan global settings with given list of shared scan engines and report settings
     * @param globalDistribution distributed scan global settings
     */
    public void updateGlobalDistribution(GlobalDistribution globalDistribution) {
        DEFAULT_LOGGER.info("Updating global distribution settings: " + globalDistribution.toString());
        // The stored record for this distribution ID is deleted and then saved again, which
        // replaces it as a whole.
        m_administrationRepository.removeGlobalDistribution(globalDistribution.getDistributionID());
        m_administrationRepository.saveGlobalDistribution(globalDistribution);
    }
}
