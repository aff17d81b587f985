/*
 * Serves scan templates to callers: it reads them from the scan template repository, filters them
 * by the license options of the feature set and the current silo, exports them as XML, and
 * imports, creates, updates and deletes custom templates. Each write goes first to the template
 * repository and then to a ScanTemplateFileRepository opened on the configured directory. The
 * silo-scoped variants are used when the silo provider returns an ID, and the global variants when
 * it returns null. The collaborators are injected through setters and must all be set before any
 * other method is called. Create and update first settle the template ID, then export the XML and
 * hash it. Deletion is refused while the template is still referenced.
 */
package com.belbeno.nexpose.scan;

import com.google.common.collect.Iterators;
import com.belbeno.assessment.policy.repositories.ExistingResourceException;
import com.belbeno.assessment.policy.repositories.ImmutableResourceException;
import com.belbeno.assessment.policy.repositories.MissingResourceException;
import com.belbeno.editions.IFeatureSet;
import com.belbeno.editions.LicensedOption;
import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.io.IOTools;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.PrivilegeException;
import com.belbeno.nex.system.rbac.privilege.aop.RequiresPrivilege;
import com.belbeno.nex.system.silo.SiloSetting;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.admin.AdministrationRepository;
import com.belbeno.nexpose.editions.FeatureSetProvider;
import com.belbeno.nexpose.editions.SiloFeatureSet;
import com.belbeno.nexpose.scan.repo.ScanTemplateFileRepository;
import com.belbeno.nexpose.scan.repo.ScanTemplateRepositoryException;
import com.belbeno.nexpose.scan.service.ScanTemplateServiceException;
import com.belbeno.nexpose.scheduler.SchedulerService;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.scan.config.BaseScanTemplate;
import com.belbeno.scan.config.ScanTemplateDescriptor;
import com.belbeno.util.StringUtils;
import com.belbeno.xml.XmlTreeWalker;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import java.io.ByteArrayOutputStream;
import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.xml.sax.SAXException;

/**
 * Service for retrieving and mutating scan templates
 */
@Service
public class ScanTemplateService
{
    /**
     * Supplies the current silo ID. A null ID sends writes and name lookups down the global path,
     * but the license filtering in isLicensedForTemplate rejects a null ID.
     */
    private ISiloIDProvider m_siloIDProvider;
    private ScanTemplateRepository m_scanTemplateRepository;
    /**
     * Created here rather than injected. Its feature set gates every custom-template operation and
     * the first license check on each template.
     */
    private FeatureSetProvider m_featureSetProvider = new FeatureSetProvider();
    /**
     * Root directory on which each ScanTemplateFileRepository is opened; it is also passed to the
     * repository when reading check ID overrides.
     */
    private File m_scanTemplateDirectory;
    private MessageSource m_messageSource;
    private IRequestUserProvider m_userProvider;
    private ScanRepository m_scanRepository;
    private AdministrationRepository m_administrationRepo;
    private SiteService m_siteService;

    public void setSiteService(SiteService siteService) {
        m_siteService = Objects.requireNonNull(siteService, "The site service cannot be null");
    }

    public void setAdministrationRepository(AdministrationRepository administrationRepo) {
        m_administrationRepo = Objects.requireNonNull(administrationRepo, "The administration repository cannot be null");
    }

    public void setScanRepository(ScanRepository scanRepository)
    {
        m_scanRepository = Objects.requireNonNull(scanRepository, "The user provider cannot be null");
    }

    public void setRequestUserProvider(IRequestUserProvider userProvider)
    {
        m_userProvider = Objects.requireNonNull(userProvider, "The user provider cannot be null");
    }

    public void setMessageSource(MessageSource messageSource) {
        m_messageSource = Objects.requireNonNull(messageSource, "The message source cannot be null");
    }

    public void setScanTemplateRepository(ScanTemplateRepository scanTemplateRepository) {
        // Rejects null with IllegalArgumentException, while the other checked setters throw
        // NullPointerException through Objects.requireNonNull.
        if (scanTemplateRepository == null) {
            throw new IllegalArgumentException("The scan template repository parameter cannot be null");
        }
        m_scanTemplateRepository = scanTemplateRepository;
    }

    public void setSiloIDProvider(ISiloIDProvider siloIDProvider) {
        // No null check here, so a missing provider only surfaces when getID is first called.
        m_siloIDProvider = siloIDProvider;
    }

    public void setScanTemplateDirectory(File scanTemplatesDirectory) {
        Objects.requireNonNull(scanTemplatesDirectory, "The scan template directory cannot be null");
        m_scanTemplateDirectory = scanTemplatesDirectory;
    }

    /**
     * Returns the name of the scan template used by the provided scan.
     *
     * @param id the {@link com.belbeno.nex.scan.ScanID}, cannot be null
     * @return the name of the scan template
     */
    public String getScanTemplateName(ScanID id) throws ScanTemplateServiceException
    {
        try
        {
            // Repository failures are rethrown wrapped in the service exception, so callers handle
            // a single checked type.
            return m_scanTemplateRepository.getScanTemplateName(id);
        }
        catch (ScanTemplateRepositoryException e)
        {
            throw new ScanTemplateServiceException(e);
        }
    }

    /**
     * Returns the ID of the scan template used by the provided scan.
     *
     * @param id the {@link ScanID}, cannot be null
     * @return the ID of the scan template
     */
    public String getScanTemplateID(ScanID id)
    {
        // Unlike getScanTemplateName, this passes the repository result and any runtime failure
        // through unwrapped.
        return m_scanTemplateRepository.getScanTemplateID(id);
    }

    /**
     * Returns a missing template as null so callers can tell "absent" from "unlicensed". A present
     * template is returned only if the feature set licenses its option, or if it has no option;
     * otherwise the exception carries its ID, option and descriptor. The silo feature set is not
     * consulted here.
     */
    public BaseScanTemplate getScanTemplate(String templateID) throws UnlicensedScanTemplateException {
        BaseScanTemplate scanTemplate = m_scanTemplateRepository.getScanTemplate(templateID);
        if (scanTemplate == null || isLicensedForTemplateForSilo(scanTemplate)) {
            return scanTemplate;
        }
        throw new UnlicensedScanTemplateException(scanTemplate.getID(), scanTemplate.licenseOption(), scanTemplate.getDescriptor());
    }

    public String getScanTemplateXML(String templateID, ScanTemplateExporter exporter, boolean createScanSpecificTemplate, Locale locale) throws UnlicensedScanTemplateException, IOException, NoSuchMessageException, ScanTemplateServiceException {
        // When the license lacks custom template support, the request fails with a
        // PrivilegeException before any repository lookup.
        if(m_featureSetProvider.getFeatureSet().isCustomScanTemplatesSupported()) {
            BaseScanTemplate scanTemplate = getScanTemplate(templateID);
            // A scan-specific request exports a renamed copy instead. With a null preferred name,
            // the copy's title becomes the original title plus " Copy", as adjusted by the file
            // repository.
            if (scanTemplate != null && createScanSpecificTemplate) {
                //create a copy of the template
                scanTemplate = getScanTemplateCopy(scanTemplate,null);
            }
            if (scanTemplate != null) {
                ByteArrayOutputStream ostream = new ByteArrayOutputStream();
                BufferedFormattedWriter bw = new BufferedFormattedWriter(ostream);
                // Passes null as the license option, whereas the private getScanTemplateXML passes
                // the template's own option.
                exporter.export(scanTemplate, null, bw);
                // ByteArrayOutputStream.toString decodes the buffered bytes with the platform
                // default charset.
                return ostream.toString();
            } else {
                LoggerConstants.DEFAULT_LOGGER.error("Unable to locate the requested scan template");
                // Reached when the lookup returned null. The error text comes from the message
                // source in the caller's locale.
                throw new ScanTemplateServiceException(m_messageSource.getMessage("ScanTemplateHandler.cantFindTemplate", null, locale));
            }
        } else {
            throw new PrivilegeException("Custom scan templates are not available for the current license.");
        }
    }

    public String getNewScanTemplateXML(ScanTemplateExporter exporter, int threadLimit) throws IOException {
        if (m_featureSetProvider.getFeatureSet().isCustomScanTemplatesSupported()) {
            // Starts from a freshly constructed template, so the exported XML reflects that
            // constructor's default settings.
            BaseScanTemplate scanTemplate = new ScanTemplate();
            // A positive limit sets the thread count to exactly that limit; for example, 10 yields
            // 10 threads. Zero or a negative value leaves the default.
            if (threadLimit > 0) {
                scanTemplate.setScanThreads(threadLimit);
            }

            // Boolean.parseBoolean yields false for a missing setting (null) or any value other
            // than "true" in any letter case, so the controls scan is off unless it is explicitly
            // enabled.
            boolean enabled = Boolean.parseBoolean(m_administrationRepo.getSiloSettings().get(SiloSetting.CONTROL_SCAN_ENABLED));
            scanTemplate.setGlobalControlsScanEnabled(enabled);

            ByteArrayOutputStream ostream = new ByteArrayOutputStream();
            BufferedFormattedWriter bw = new BufferedFormattedWriter(ostream);
            exporter.export(scanTemplate, null, bw);
            return ostream.toString();
        } else {
            throw new PrivilegeException("Custom scan templates are not available for the current license.");
        }
    }

    /**
     * Filters one repository page. The returned count is the number of templates kept from this
     * page, not the repository's own count. For example, a page of 20 with 3 unlicensed templates
     * returns 17 and discards the pair's first value.
     */
    public com.belbeno.lang.Pair<Integer, Collection<BaseScanTemplate>> getAvailableScanTemplates(Pageable pageable)
    {
        com.belbeno.lang.Pair<Integer, Collection<BaseScanTemplate>> scanTemplates =
            m_scanTemplateRepository.getScanTemplates(pageable);

        Collection<BaseScanTemplate> filteredTemplates = new ArrayList<>();

        for (BaseScanTemplate scanTemplate : scanTemplates.getB())
        {
            // The silo ID is fetched again for each template. A null ID makes
            // isLicensedForTemplate throw NullPointerException.
            if (isLicensedForTemplate(scanTemplate, m_siloIDProvider.getID()))
            {
                filteredTemplates.add(scanTemplate);
            }
        }

        return new com.belbeno.lang.Pair<>(filteredTemplates.size(), filteredTemplates);
    }

    /**
     * Returns the {@link BaseScanTemplate} instances for _all_ locally configured scan templates that the current
     * silo is licensed to use.
     *
     * @return a {@link Collection<BaseScanTemplate>}, will be non-null.
     */
    public Collection<BaseScanTemplate> getAvailableScanTemplates()
    {
        // Unpaged variant that applies the same two-stage license filter to every template the
        // repository returns.
        Collection<BaseScanTemplate> scanTemplates = m_scanTemplateRepository.getScanTemplates();
        Collection<BaseScanTemplate> filteredTemplates = new ArrayList<>();

        for (BaseScanTemplate scanTemplate : scanTemplates)
        {
            if (isLicensedForTemplate(scanTemplate, m_siloIDProvider.getID()))
            {
                filteredTemplates.add(scanTemplate);
            }
        }

        // Returns a new list holding the filtered templates, so the caller never gets the loop's
        // working collection.
        return new ArrayList<>(filteredTemplates);
    }

    /**
     * Returns the {@link String} representing the default scan template retrieved from the
     * repository for the current silo.
     *
     * @return the default scan template ID, or null if no scan templates are available.
     */
    public String getDefaultScanTemplateID() {
        // Returns a hit as the lowercase literal, whatever the stored letter case. For example, an
        // ID "Full-Audit-Without-Web-Spider" yields "full-audit-without-web-spider".
        Collection<BaseScanTemplate> scanTemplates = getAvailableScanTemplates();
        for (BaseScanTemplate scanTemplate : scanTemplates) {
            if ("full-audit-without-web-spider".equals(scanTemplate.getID().toLowerCase())) {
                return "full-audit-without-web-spider";
            }
        }

        // If 'full-audit-without-web-spider' doesn't exist, return the first scanTemplate
        if (scanTemplates.size() > 0) {
            // Falls back to the first licensed template in iteration order, lowercased. The choice
            // therefore depends on the order in which the repository returns templates.
            return scanTemplates.iterator().next().getID().toLowerCase();
        }

        // If there are no scanTemplates, just return null.
        return null;
    }

    /**
     * Retrieve the Check ID Overrides.
     *
     * @return A {@link Properties} object containing the Key/Value pair Check ID Overrides, will be non-null.
     */
    public Properties getCheckIDOverrides() {
        // When either the repository or the directory has not been injected, an empty Properties
        // is returned so that callers never get null.
        if (m_scanTemplateRepository == null || m_scanTemplateDirectory == null) {
            return new Properties();
        }
        return m_scanTemplateRepository.getCheckIDOverrides(m_scanTemplateDirectory);
    }

    /**
     * Requires the global manage-templates privilege and rolls back on any exception. The checks
     * run in a fixed order: active ad hoc scans, sites, schedules, then existence. The first check
     * that fails throws, and removal happens only after all of them pass.
     */
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_SCAN_TEMPLATES)
    @Transactional(rollbackFor = Exception.class)
    public void deleteScanTemplate(String templateID, Locale locale) throws IOException, ScanTemplateServiceException, UnlicensedScanTemplateException
    {
        List<String> sites = m_scanTemplateRepository.getSitesForScanTemplateID(templateID);
        // Site names for schedules are resolved up front, so these lookups happen even if an
        // earlier check rejects the delete.
        ArrayList<SiteID> schedules = SchedulerService.build().findSitesWithSchedulesUsingTemplate(templateID);
        String[] scheduledSites = new String[schedules.size()];
        for(int i = 0; i < schedules.size(); i++)
        {
            scheduledSites[i] = m_siteService.getSiteName(new SiteID(schedules.get(i).getID()));
        }

        User user = m_userProvider.getUser();
        // Looks only at the current user's active scans, grouped under integer keys. Scans without
        // ad hoc details are skipped, because they carry no template ID to compare.
        Map<Integer, List<BaseScan>> activeScans = m_scanRepository.getActiveScans(user.getID());
        Iterator<Map.Entry<Integer, List<BaseScan>>> itr = activeScans.entrySet().iterator();

        while(itr.hasNext())
        {
            for (BaseScan activeScan : itr.next().getValue())
            {
                AdhocScanDetails adhocScanDetails = m_scanRepository.getAdhocScanDetails(activeScan.getScanID());
                if(adhocScanDetails == null)
                {
                    continue;
                }
                else if(adhocScanDetails.getScanTemplateID().getID().equals(templateID))
                {
                    StringBuilder sb = new StringBuilder();
                    // The in-use message is formatted with an empty argument and converted to XML
                    // entities before it is thrown.
                    sb.append(XmlTreeWalker.convertToXmlEntities(
                            MessageFormat.format(m_messageSource.getMessage("ScanTemplateHandler.templateInUseByScan", null, locale),""))
                    );
                    sb.append(" ");
                    throw new ScanTemplateServiceException(sb.toString());
                }
            }
        }

        if (sites != null && sites.size() > 0)
        {
            StringBuilder sb = new StringBuilder();
            // The message keys are chosen by count. One site uses "site" and "theSite", and two or
            // more use "sites" and "eachSite". The result reads as the in-use sentence, the
            // comma-separated site names followed by ". ", then the change-template sentence.
            String mStr = sites.size() == 1 ?
                    m_messageSource.getMessage("ScanTemplateHandler.site", null, locale) :
                    m_messageSource.getMessage("ScanTemplateHandler.sites", null, locale);
            String verbStr = sites.size() == 1 ?
                    m_messageSource.getMessage("ScanTemplateHandler.theSite", null, locale) :
                    m_messageSource.getMessage("ScanTemplateHandler.eachSite", null, locale);
            sb.append(XmlTreeWalker.convertToXmlEntities(
                    MessageFormat.format(m_messageSource.getMessage("ScanTemplateHandler.templateInUse", null, locale), mStr))
            );
            sb.append(" ");
            sb.append(StringUtils.collectionToString(sites.iterator(), ", "));
            sb.append(". ");
            sb.append(XmlTreeWalker.convertToXmlEntities(
                    MessageFormat.format(m_messageSource.getMessage("ScanTemplateHandler.changeTemplate", null, locale),
                            verbStr, mStr))
            );
            throw new ScanTemplateServiceException(sb.toString());
        }

        if(scheduledSites.length > 0)
        {
            StringBuilder sb = new StringBuilder();
            // Same pattern for schedules. mStr fills the first sentence and mStr1 the second; they
            // differ only in the singular key, since both plural cases use "schedules".
            String mStr = scheduledSites.length == 1 ?
                    m_messageSource.getMessage("ScanTemplateHandler.aSchedule", null, locale) :
                    m_messageSource.getMessage("ScanTemplateHandler.schedules", null, locale);
            String mStr1 = scheduledSites.length == 1 ?
                    m_messageSource.getMessage("ScanTemplateHandler.schedule", null, locale) :
                    m_messageSource.getMessage("ScanTemplateHandler.schedules", null, locale);
            String verbStr = scheduledSites.length == 1 ?
                    m_messageSource.getMessage("ScanTemplateHandler.theSchedule", null, locale) :
                    m_messageSource.getMessage("ScanTemplateHandler.eachSchedule", null, locale);
            String mStr2 = scheduledSites.length == 1 ?
                    m_messageSource.getMessage("ScanTemplateHandler.site", null, locale) :
                    m_messageSource.getMessage("ScanTemplateHandler.sites", null, locale);
            sb.append(XmlTreeWalker.convertToXmlEntities(
                    MessageFormat.format(m_messageSource.getMessage("ScanTemplateHandler.scheduleTemplateInUse", null, locale), mStr, mStr2))
            );
            sb.append(" ");
            sb.append(StringUtils.collectionToString(Iterators.forArray(scheduledSites), ", "));
            sb.append(". ");
            sb.append(XmlTreeWalker.convertToXmlEntities(
                    MessageFormat.format(m_messageSource.getMessage("ScanTemplateHandler.changeScheduleTemplate", null, locale),
                            verbStr, mStr1))
            );
            throw new ScanTemplateServiceException(sb.toString());
        }

        // This lookup can still throw UnlicensedScanTemplateException for a template the license
        // does not cover. A null result means the ID is unknown.
        BaseScanTemplate template = getScanTemplate(templateID);
        if (template != null)
        {
            removeCustomScanTemplate(template);
        }
        else
        {
            throw new ScanTemplateServiceException("Invalid Template ID.");
        }
    }

    /**
     * Requires the privilege and runs transactionally. It parses the uploaded XML, enforces the
     * thread limit, then creates or updates depending on whether the parsed ID is the new-template
     * marker. On success it returns a fixed XML acknowledgement.
     */
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_SCAN_TEMPLATES)
    @Transactional(rollbackFor = Exception.class)
    public String saveScanTemplateXML(BufferedReader reader, int threadLimit, Locale locale) throws SAXException, IOException, NoSuchMessageException, ScanTemplateServiceException, ExistingResourceException, ScanTemplateRepositoryException, ImmutableResourceException, MissingResourceException {
        if(m_featureSetProvider.getFeatureSet().isCustomScanTemplatesSupported()) {
            ScanTemplateImporter importer = new ScanTemplateImporter();
            importer.parse(reader);
            BaseScanTemplate scanTemplate = importer.getScanTemplate();

            // Threads
            if(threadLimit > 0 && scanTemplate.getScanThreads() > threadLimit) {
                LoggerConstants.DEFAULT_LOGGER.error("You cannot exceed the maximum scan thread limit of " + threadLimit + ".");
                throw new ScanTemplateServiceException(MessageFormat.format(m_messageSource.getMessage("ScanTemplateHandler.scanThreadLimit", null, locale), threadLimit));
            }

            // Add or update the scan template.
            if (scanTemplate != null) {
                // A parsed ID recognised as new leads to creation with a derived ID; any other ID
                // is treated as an update to an existing template.
                if (BaseScanTemplate.isNewTemplateID(scanTemplate.getID())) {
                    createCustomScanTemplate(scanTemplate, locale);
                } else {
                    updateCustomScanTemplate(scanTemplate, locale);
                }
            }
            return "<SaveConfig success=\"1\"/>";
        } else {
            throw new PrivilegeException("Custom scan templates are not available for the current license.");
        }

    }

    /**
     * Removes a custom scan template configuration.
     *
     * @param scanTemplate
     *            the {@link BaseScanTemplate} to be removed
     */
    public void removeCustomScanTemplate(BaseScanTemplate scanTemplate) throws IOException, ScanTemplateServiceException
    {
        // The file repository is opened per call and closed by try-with-resources. The repository
        // record is removed before the file, and the repository and immutability exceptions are
        // wrapped into the service exception.
        try (ScanTemplateFileRepository scanTemplateFileRepository = new ScanTemplateFileRepository(m_scanTemplateDirectory)) {
            SiloID siloID = m_siloIDProvider.getID();

            if (siloID != null) {
                m_scanTemplateRepository.removeCustomScanTemplateForSilo(scanTemplate);
                scanTemplateFileRepository.removeCustomScanTemplate(siloID, scanTemplate);
            } else {
                m_scanTemplateRepository.removeCustomScanTemplate(scanTemplate);
                scanTemplateFileRepository.removeCustomScanTemplate(scanTemplate);
            }

        } catch (ScanTemplateRepositoryException | ImmutableResourceException e) {
            throw new ScanTemplateServiceException(e);
        }
    }

    /**
     * The copy keeps the original descriptor's language and description under the new title. The
     * title comes from getScanTemplatePreferredName, and the descriptor is added to a ScanTemplate
     * built from the original.
     */
    public BaseScanTemplate getScanTemplateCopy(BaseScanTemplate inst, String preferredName) throws IOException {
        String copyName = getScanTemplatePreferredName(inst.getDescriptor().getTitle(), preferredName);
        ScanTemplateDescriptor origDescriptor = inst.getDescriptor();
        ScanTemplateDescriptor copyDescriptor = new ScanTemplateDescriptor(origDescriptor.getLanguageID(), copyName, origDescriptor.getDescription());

        BaseScanTemplate copyInst = new ScanTemplate(inst);
        copyInst.addDescriptor(copyDescriptor);
        return copyInst;

    }

    public void createCustomScanTemplate(BaseScanTemplate scanTemplate, Locale locale) throws ScanTemplateServiceException, IOException, ExistingResourceException, ScanTemplateRepositoryException {
        SiloID siloID = m_siloIDProvider.getID();
        // The ID is settled first, possibly rewritten from the title, so the exported XML and its
        // MD5 already contain the final ID.
        setScanTemplateID(scanTemplate, siloID, locale);

        String xml = getScanTemplateXML(scanTemplate);
        // The hash is computed over exactly the XML string stored with the template, which keeps
        // the two consistent.
        String md5 = getScanTemplateMD5(scanTemplate, xml);

        try (ScanTemplateFileRepository scanTemplateFileRepository = new ScanTemplateFileRepository(m_scanTemplateDirectory)) {
            if (siloID != null) {
                // Silo-scoped creation writes the repository record and then the silo's template
                // file; the global path mirrors this.
                m_scanTemplateRepository.createCustomScanTemplateForSilo(scanTemplate, xml, md5);
                scanTemplateFileRepository.createCustomScanTemplate(siloID, scanTemplate);
            } else {
                m_scanTemplateRepository.createCustomScanTemplate(scanTemplate, xml, md5);
                scanTemplateFileRepository.createCustomScanTemplate(scanTemplate);
            }
        }
    }

    public void updateCustomScanTemplate(BaseScanTemplate scanTemplate, Locale locale) throws ScanTemplateServiceException, IOException, ImmutableResourceException, MissingResourceException, ScanTemplateRepositoryException {

        SiloID siloID = m_siloIDProvider.getID();
        // Runs the same name and ID checks as creation. An existing ID is left unchanged but must
        // still be valid.
        setScanTemplateID(scanTemplate, siloID, locale);
        String xml = getScanTemplateXML(scanTemplate);
        String md5 = getScanTemplateMD5(scanTemplate, xml);

        try (ScanTemplateFileRepository scanTemplateFileRepository = new ScanTemplateFileRepository(m_scanTemplateDirectory)) {
            if (siloID != null) {
                m_scanTemplateRepository.updateCustomScanTemplateForSilo(scanTemplate, xml, md5);
                scanTemplateFileRepository.updateCustomScanTemplate(siloID, scanTemplate);
            } else {
                m_scanTemplateRepository.updateCustomScanTemplate(scanTemplate, xml, md5);
                scanTemplateFileRepository.updateCustomScanTemplate(scanTemplate);
            }
        }
    }

    private String getScanTemplateXML(BaseScanTemplate scanTemplate) throws IOException {
        ScanTemplateExporter exporter = new ScanTemplateExporter();

        StringWriter stringWriter = new StringWriter();
        BufferedFormattedWriter bw = new BufferedFormattedWriter(stringWriter);

        // Exports including the template's license option, unlike the public XML export.
        exporter.export(scanTemplate, scanTemplate.licenseOption(), bw);

        return stringWriter.toString();
    }

    private String getScanTemplateMD5(BaseScanTemplate scanTemplate, String xml) throws IOException {
        String md5 = null;

        try(StringReader reader = new StringReader(xml)) {
            // Hex-encodes an MD5 digest of the XML. A NoSuchAlgorithmException is rethrown as
            // IOException, so callers see a single exception type.
            md5 = StringUtils.toHexString(IOTools.digestReader(reader, "MD5"));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }

        return md5;
    }

    /**
     * Enforces title uniqueness within the active scope, global or silo. It then derives an ID for
     * new templates and finally validates the ID. It mutates the template's ID only in the
     * new-template case.
     */
    private void setScanTemplateID(BaseScanTemplate scanTemplate, SiloID siloID, Locale locale) throws ScanTemplateServiceException {
        ScanTemplateDescriptor descriptor = scanTemplate.getDescriptor();

        //check if name has been used...
        String id = null;
        if (siloID == null) {
            id = m_scanTemplateRepository.getScanTemplateID(descriptor.getTitle());
        } else {
            id = m_scanTemplateRepository.getScanTemplateIDForSilo(descriptor.getTitle());
        }

        // user is changing the name to something that has already been taken
        String modTemplateID = scanTemplate.getID();
        // A null lookup means the title is free. A match equal to the template's own ID means it
        // kept its title; any other match means another template already owns that name.
        if (id != null && !id.equals(modTemplateID)) {
            LoggerConstants.DEFAULT_LOGGER.warn("A scan template by the specified name already exists.");
            throw new ScanTemplateServiceException(m_messageSource.getMessage("scan-templates.errorcode.name_already_exists", null, locale));
        }

        // derive the ID from the name, check if it exists already
        boolean exists = false;
        // New templates get an ID derived from the title via nameToID. Existence is checked with
        // getGlobalScanTemplate in global scope and with getScanTemplate in silo scope.
        if (BaseScanTemplate.isNewTemplateID(modTemplateID)) {
            modTemplateID = BaseScanTemplate.nameToID(descriptor.getTitle());

            if (siloID == null) {
                if (null != m_scanTemplateRepository.getGlobalScanTemplate(modTemplateID))
                    exists = true;
            } else {
                if (null != m_scanTemplateRepository.getScanTemplate(modTemplateID))
                    exists = true;
            }

            if (exists) {
                // On a clash, the current time in milliseconds is appended after an underscore,
                // giving an ID of the form derived-ID_millis.
                modTemplateID = modTemplateID + "_" + Long.toString(System.currentTimeMillis());
            }

            scanTemplate.setID(modTemplateID);
        }

        // Validation covers both derived and existing IDs, so an update carrying an invalid ID is
        // also rejected.
        if (!BaseScanTemplate.isValidID(modTemplateID))
            throw new ScanTemplateServiceException("Invalid scan template ID.");
    }

    private boolean isLicensedForTemplateForSilo(BaseScanTemplate scanTemplate) {
        IFeatureSet featureSet = m_featureSetProvider.getFeatureSet();
        String option = scanTemplate.licenseOption();

        // A null option means the template needs no license. Otherwise the option name is mapped
        // to a LicensedOption and checked against the feature set.
        return option == null || featureSet.isLicensedOption(LicensedOption.valueOf(option));
    }


    /**
     * Both the feature set and the given silo's feature set must license the template's option.
     * Templates without an option pass both checks.
     */
    private boolean isLicensedForTemplate(BaseScanTemplate scanTemplate, SiloID siloID)
    {
        Objects.requireNonNull(siloID, "SiloID cannot be null");

        if (!isLicensedForTemplateForSilo(scanTemplate))
        {
            return false;
        }

        String option = scanTemplate.licenseOption();

        return option == null || SiloFeatureSet.getSiloFeatureSet(siloID).isLicensedOption(LicensedOption.valueOf(option));
    }

    private String getScanTemplatePreferredName(String templateName, String preferredName) throws IOException {
        // A null or empty preferred name becomes the template name plus " Copy". For example,
        // "Discovery" becomes "Discovery Copy" before the file repository settles on an available
        // name in the current scope.
        if (preferredName == null || preferredName.length() == 0) {
            preferredName = templateName + " Copy";
        }

        try(ScanTemplateFileRepository scanTemplateFileRepository = new ScanTemplateFileRepository(m_scanTemplateDirectory)) {
            SiloID siloID = m_siloIDProvider.getID();
            if (siloID != null) {
                return scanTemplateFileRepository.getAvailableScanTemplateName(siloID, preferredName);
            } else {
                return scanTemplateFileRepository.getAvailableScanTemplateName(preferredName);
            }
        }
    }
}
