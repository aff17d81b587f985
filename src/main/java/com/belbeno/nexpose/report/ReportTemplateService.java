/*
 * Serves report templates and report sections to callers, scoped either globally or to the silo of
 * the current request, by combining a database repository (ReportTemplateRepository) with a
 * file-based template store (ReportTemplateFileSystem). Each create, update and remove method
 * checks its input (for example name, description, content, license, name clashes or templates
 * still in use), then writes the repository before the file store inside a Spring transaction that
 * rolls back when a ReportTemplateServiceException escapes. Read methods filter templates and
 * sections through ReportLicenseChecker and the silo or global feature set. Collaborators arrive
 * through setters and must be set before the methods that use them run. The license manager is
 * static and shared by every instance, and the licensed section map is built once, lazily, under
 * synchronization.
 */
package com.belbeno.nexpose.report;

import com.belbeno.editions.IFeatureSet;
import com.belbeno.editions.LicensedOption;
import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.privilege.UserPrivilegeRepository;
import com.belbeno.nex.nsc.report.ReportTemplateID;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.aop.RequiresPrivilege;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.editions.FeatureSetProvider;
import com.belbeno.nexpose.editions.SiloFeatureSet;
import com.belbeno.nexpose.license.NexposeLicenseManager;
import com.belbeno.nexpose.report.repo.ReportTemplateRepositoryException;
import com.belbeno.nexpose.report.service.CustomReportTemplateDataManagerFactory;
import com.belbeno.nexpose.report.service.ICustomReportTemplateDataAccess;
import com.belbeno.nexpose.report.service.ReportLicenseChecker;
import com.belbeno.nexpose.report.service.ReportTemplateServiceException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Provides public services for clients to use to access report template related data.
 *
 */
@Service
public class ReportTemplateService
        implements IReportTemplateService
{
    // The maximum length of a report template name
    public static final int REPORT_NAME_MAX_LENGTH = 250;

    // The user privilege repository
    private UserPrivilegeRepository m_userPrivRepo;

    // The license manager
    private static NexposeLicenseManager ms_licManager;

    // The report sections whose required license exists
    private Map<String, Pair<ReportSectionConfig, Integer>> m_licensedReportSections;

    //The filesystem used for ReportTemplate storage.
    private ReportTemplateFileSystem m_reportTemplateFileSystem;

    //The object that provides the user making a request.
    private IRequestUserProvider m_userProvider;

    //Repository that stores report data in a database.
    private ReportTemplateRepository m_reportTemplateRepository;

    //The object that provides the ID of the silo making a request.
    private ISiloIDProvider m_siloIDProvider;

    /**
     * Initialized here rather than injected, so the license filtering in the read methods works
     * even when setFeatureSetProvider is never called; that setter rejects null, so this field
     * never becomes null.
     */
    private FeatureSetProvider m_featureSetProvider = new FeatureSetProvider();

    /**
     * Sets the file system used for report template storage.
     * 
     *
     */
    public void setReportTemplateFileSystem(ReportTemplateFileSystem fileSystem)
    {
        // A null argument fails at once with a NullPointerException carrying this message, so a
        // missing file store is caught at wiring time rather than on the first template read.
        m_reportTemplateFileSystem = Objects.requireNonNull(fileSystem,
                "The report template file system cannot be null");
    }

    /**
     * Sets the object that provides the user making a request.
     * 
     *
     */
    public void setRequestUserProvider(IRequestUserProvider provider)
    {
        // Every superuser check and the restricted-section check call getUser() on this provider,
        // so it must be set before any of those methods run.
        m_userProvider = Objects.requireNonNull(provider, "The user provider cannot be null");
    }

    /**
     * Sets the user privilege repository
     * 
     *
     */
    public void setUserPrivilegeRepository(UserPrivilegeRepository privRepo)
    {
        // Only canGenerateRestrictedReports reads this repository, and only for users who are not
        // superusers.
        m_userPrivRepo = Objects.requireNonNull(privRepo,
                "The user privilege repository cannot be null");
    }

    /**
     * Sets the report template repository
     * 
     *
     */
    public void setReportTemplateRepository(ReportTemplateRepository reportTemplateRepository)
    {
        // Unlike the neighbouring setters, which throw NullPointerException through
        // Objects.requireNonNull, a null repository here raises IllegalArgumentException.
        if(reportTemplateRepository == null)
            throw new IllegalArgumentException("The report template repository parameter cannot be null");
        m_reportTemplateRepository = reportTemplateRepository;
    }

    /**
     * Sets the object that provides the ID of the silo making a request.
     * @param siloIDProvider the object that provides the ID of the silo making a request.
     */
    public void setSiloIDProvider(ISiloIDProvider siloIDProvider)
    {
        // Accepts null without a check; every silo-scoped method calls getID() on this field, so
        // it must be set before any of them is used.
        m_siloIDProvider = siloIDProvider;
    }

    /**
     * Sets the license manager
     *
     */
    public static void setLicenseManager(NexposeLicenseManager licMan)
    {
        // Static, so one assignment serves every instance; getReportSectionConfigs throws
        // IllegalStateException for as long as this stays null.
        ms_licManager = licMan;
    }

    /**
     * {@inheritDoc}
     * <p>
     *     This is only for superusers.
     * </p>
     */
    @Override
    public List<ReportSectionData> getAllReportSections()
            throws ReportTemplateServiceException
    {
        // This method is for super users only
        User user = m_userProvider.getUser();
        // A caller who is not a superuser gets a checked ReportTemplateServiceException, not an
        // empty list.
        if(!user.isSuperUser())
            throw new ReportTemplateServiceException("Must be a super to get all report sections");
        // Returned as the repository gives it, with no license filtering, unlike
        // getReportSectionNames.
        return m_reportTemplateRepository.getAllReportSectionData();
    }

    /**
     * Builds an unsaved copy of a template under a free global name; nothing is persisted, so the
     * caller must still create the returned template. With no name given, "Weekly" becomes "Weekly
     * Copy", and if that is taken getAvailableReportTemplateName turns it into "Weekly Copy 2",
     * then "Weekly Copy 3" and so on.
     */
    @Override
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_REPORT_TEMPLATES)
    public ReportTemplate copyGlobalReportTemplate(ReportTemplate template, String newTemplateName)
        throws ReportTemplateServiceException
    {

        ReportTemplate newTemplate;

        // Checked first because the default-name branch below dereferences the template's
        // descriptor.
        if(template == null) {
            throw new IllegalArgumentException("Report template cannot be null.");
        }

        // Both null and the empty string fall back to the source name plus " Copy".
        if(newTemplateName == null || newTemplateName.isEmpty()) {
            ReportTemplateDescriptor templateDescriptor = template.getDescriptor();
            StringBuilder builder = new StringBuilder(templateDescriptor.getName());
            builder.append(" Copy");
            newTemplateName = builder.toString();
        }

        // A null silo selects the global name lookup in getAvailableReportTemplateName.
        newTemplateName = getAvailableReportTemplateName(null, newTemplateName);
        newTemplate = createReportTemplateCopy(template, newTemplateName);
        return newTemplate;
    }

    /**
     * Same as the global copy except that name uniqueness is checked with the silo lookup; the
     * returned copy is not persisted either.
     */
    @Override
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_REPORT_TEMPLATES)
    public ReportTemplate copySiloReportTemplate(ReportTemplate template, String newTemplateName)
        throws ReportTemplateServiceException
    {

        ReportTemplate newTemplate;

        if(template == null) {
            throw new IllegalArgumentException("Report template cannot be null.");
        }

        if(newTemplateName == null || newTemplateName.isEmpty()) {

            ReportTemplateDescriptor templateDescriptor = template.getDescriptor();
            StringBuilder builder = new StringBuilder(templateDescriptor.getName());
            builder.append(" Copy");
            newTemplateName = builder.toString();
        }

        // The silo ID only steers getAvailableReportTemplateName to the silo lookup; that lookup
        // itself takes just the name.
        SiloID siloID = m_siloIDProvider.getID();
        newTemplateName = getAvailableReportTemplateName(siloID, newTemplateName);

        newTemplate = createReportTemplateCopy(template, newTemplateName);

        return newTemplate;
    }

    /**
     * Looks the ID up in the current silo first and falls back to the global store, so a silo
     * template shadows a global one with the same ID.
     */
    @Override
    public ReportTemplate getAvailableReportTemplate(ReportTemplateID templateID)
            throws ReportTemplateServiceException
    {
        ReportTemplate template = null;

        // Check the silo first, then the global templates.
        if ((template = this.getSiloReportTemplate(templateID)) != null)
        {
            return template;
        }
        else
        {
            // Reached when the silo lookup returned null; whatever the global lookup returns, null
            // included, is passed to the caller.
            return this.getGlobalReportTemplate(templateID);
        }
    }

    @Override
    public ReportTemplate getSiloReportTemplate(ReportTemplateID templateID)
            throws ReportTemplateServiceException
    {
        // The silo comes from the request context, so the same ID can resolve to different
        // templates for different silos.
        SiloID siloID = m_siloIDProvider.getID();
        try
        {
            return m_reportTemplateFileSystem.getSiloReportTemplate(siloID, templateID);
        }
        catch (IOException ex)
        {
            // The IOException is wrapped so callers handle a single checked exception type.
            throw new ReportTemplateServiceException(ex);
        }
    }

    @Override
    public ReportTemplate getGlobalReportTemplate(ReportTemplateID templateID)
            throws ReportTemplateServiceException
    {
        try
        {
            // Global templates need no silo ID; an IOException is wrapped the same way as in the
            // silo lookup.
            return m_reportTemplateFileSystem.getGlobalReportTemplate(templateID);
        }
        catch (IOException ex)
        {
            throw new ReportTemplateServiceException(ex);
        }
    }

    /**
     * Runs under the transaction manager named adminTxManager; the user must be a superuser as
     * well as holding the manage privilege. Validation and the license check against the global
     * feature set (null silo) run before any write, and the repository is written before the file
     * store. Unlike the overload that takes a File, this path does not check the name against
     * other templates.
     */
    @Override
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_REPORT_TEMPLATES)
    @Transactional(value = "adminTxManager", rollbackFor = ReportTemplateServiceException.class)
    public void updateGlobalReportTemplate(ReportTemplate template)
            throws ReportTemplateServiceException
    {
        if(template == null) {
            throw new IllegalArgumentException("Report template cannot be null.");
        }

        // The superuser check is on top of the privilege required by the annotation; failing it
        // throws before any validation runs.
        User user = m_userProvider.getUser();
        if(!user.isSuperUser()) {
            throw new ReportTemplateServiceException(
                    "Must be a super user to update a global report template.");
        }

        try
        {
            // These two throw ReportTemplateServiceException themselves, which the catch below
            // lets pass unchanged, so it still matches rollbackFor.
            validateReportTemplate(template);
            validateReportTemplateLicense(template, null);
            // Repository before file store: a failure in the file-store write surfaces as a
            // wrapped exception, which rolls back the transaction opened for the repository write.
            m_reportTemplateRepository.updateGlobalReportTemplate(template);
            m_reportTemplateFileSystem.updateGlobalReportTemplate(template);
        }
        catch(ReportTemplateRepositoryException | IOException e)
        {
            // Any repository problem will have to result in a rollback.
            throw new ReportTemplateServiceException(e);
        }
    }

    /**
     * Delegates with a null file, so the custom-data update step in the overload is skipped; it
     * uses the default transaction manager, unlike the global methods, which name adminTxManager.
     */
    @Override
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_REPORT_TEMPLATES)
    @Transactional(rollbackFor = ReportTemplateServiceException.class)
    public void updateSiloReportTemplate(ReportTemplate template)
            throws ReportTemplateServiceException
    {
        updateSiloReportTemplate(template, null);
    }

    /**
     * Same steps as the one-argument global update, plus a name-clash check; the license is
     * checked against the current silo's feature set rather than the global one.
     */
    @Override
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_REPORT_TEMPLATES)
    @Transactional(value = "adminTxManager", rollbackFor = ReportTemplateServiceException.class)
    public void updateGlobalReportTemplate(ReportTemplate template, File customTemplate)
        throws ReportTemplateServiceException
    {
        if(template == null) {
            throw new IllegalArgumentException("Report template cannot be null.");
        }

        User user = m_userProvider.getUser();
        if(!user.isSuperUser()) {
            throw new ReportTemplateServiceException(
                    "Must be a super user to update a global report template.");
        }

        // The silo ID is taken from the request even though the target is global, and it drives
        // both the license check and the clash check below.
        SiloID siloID = m_siloIDProvider.getID();
        validateReportTemplate(template);
        validateReportTemplateLicense(template, siloID);

        String templateName = template.getDescriptor().getName();
        try
        {
            // A name counts as taken if it matches a legacy report format description or any silo
            // template; the clash is forgiven only when the global template with that name is this
            // very template, so saving a template under its own unchanged name passes.
            if(isADuplicateTemplateName(templateName, m_reportTemplateRepository, siloID) && 
               !template.getID().equals(m_reportTemplateRepository.getGlobalReportTemplateID(templateName))) {

                // Carries the offending name and ErrorType.NAME, which tells callers that the name
                // field caused the rejection.
                throw new ReportTemplateServiceException("report.template.exists",
                    templateName, ReportTemplateServiceException.ErrorType.NAME);
            }
            m_reportTemplateRepository.updateGlobalReportTemplate(template);
            m_reportTemplateFileSystem.updateGlobalReportTemplate(template);
        }
        catch(ReportTemplateRepositoryException | IOException e)
        {
            // Any repository problem will have to result in a rollback.
            throw new ReportTemplateServiceException(e);
        }
    }

    /**
     * Updates a silo template in this order: validation, license against the silo feature set,
     * name-clash check, repository update, custom template data, and finally the file store, so a
     * failure in any step leaves the file store untouched and rolls back the repository write.
     */
    @Override
    @RequiresPrivilege({Privilege.GLOBAL_MANAGE_REPORT_TEMPLATES})
    @Transactional(rollbackFor = ReportTemplateServiceException.class)
    public void updateSiloReportTemplate(ReportTemplate template, File customTemplate)
        throws ReportTemplateServiceException
    {
        if(template == null) {
            throw new IllegalArgumentException("Report template cannot be null.");
        }

        SiloID siloID = m_siloIDProvider.getID();
        validateReportTemplate(template);
        validateReportTemplateLicense(template, siloID);

        String templateName = template.getDescriptor().getName();
        try
        {
            // A clashing name is accepted only when it already belongs to this template's own silo
            // ID, which allows a save without a rename.
            if(isADuplicateTemplateName(templateName, m_reportTemplateRepository, siloID) && 
               !template.getID().equals(m_reportTemplateRepository.getSiloReportTemplateID(templateName))) {

                throw new ReportTemplateServiceException("report.template.exists",
                    templateName, ReportTemplateServiceException.ErrorType.NAME);
            }
            m_reportTemplateRepository.updateSiloReportTemplate(template);

            // The resource directory is keyed by silo and template ID; the factory can return
            // null, which the code below treats as having no custom data to handle.
            ICustomReportTemplateDataAccess templateManager = CustomReportTemplateDataManagerFactory
                .getCustomReportTemplateDataAccess(
                    m_reportTemplateFileSystem.getTemplateResourceDirectory(siloID, template.getID()), template);

            // The custom data is rewritten only when there is both a manager and a new file, so
            // updating without a file keeps the stored custom data as it is.
            if(templateManager != null && customTemplate != null) 
            {
                templateManager.updateCustomReportData(template, customTemplate);
            }

            // The last step is to update the template file
            m_reportTemplateFileSystem.updateSiloReportTemplate(siloID, template);
        }
        catch(ReportTemplateRepositoryException | IOException e)
        {
            // Any repository problem will have to result in a rollback.
            throw new ReportTemplateServiceException(e);
        }
    }

    /**
     * Creates a silo template without a custom file; the overload below repeats the
     * restricted-section check and passes the null file on to the custom-data manager.
     */
    @Override
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_REPORT_TEMPLATES)
    @Transactional(rollbackFor = ReportTemplateServiceException.class)
    public void createSiloReportTemplate(ReportTemplate reportTemplate)
            throws ReportTemplateServiceException
    {
        // Rejects templates with restricted sections for users lacking the privilege before any
        // silo or repository work starts.
        checkCreateRestrictedReportTemplates(reportTemplate);
        createSiloReportTemplate(reportTemplate, null);
    }

    /**
     * Creates a silo template in this order: restricted-section check, field validation, license
     * against the silo feature set, ID assignment, name-clash check, repository insert, custom
     * template data, and finally the file store. Any repository or I/O failure is wrapped, so the
     * transaction rolls back.
     */
    @Override
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_REPORT_TEMPLATES)
    @Transactional(rollbackFor = ReportTemplateServiceException.class)
    public void createSiloReportTemplate(ReportTemplate reportTemplate, File customTemplate)
            throws ReportTemplateServiceException
    {
        Objects.requireNonNull("Report template cannot be null.");

        // Throws on the first section found in the silo's restricted list when the caller is
        // neither a superuser nor holds GLOBAL_RESTRICTED_REPORTS.
        checkCreateRestrictedReportTemplates(reportTemplate);

        SiloID siloID = m_siloIDProvider.getID();
        validateReportTemplate(reportTemplate);
        validateReportTemplateLicense(reportTemplate, siloID);

        try
        {
            // Must run before the resource directory lookup below, which is keyed by the
            // template's final ID rather than the placeholder.
            setNewReportTemplateID(reportTemplate, siloID, m_reportTemplateRepository);
            String templateName = reportTemplate.getDescriptor().getName();
            // A new template has no ID of its own to exempt, so any clash with a legacy format
            // name or a silo template name is rejected.
            if(isADuplicateTemplateName(templateName, m_reportTemplateRepository, siloID)) {

                throw new ReportTemplateServiceException("report.template.exists",
                    templateName, ReportTemplateServiceException.ErrorType.NAME);
            }

            m_reportTemplateRepository.createSiloReportTemplate(reportTemplate);

            // Uses the ID assigned above; a null manager from the factory means there is no custom
            // data to create.
            ICustomReportTemplateDataAccess templateManager = CustomReportTemplateDataManagerFactory
                .getCustomReportTemplateDataAccess(
                    m_reportTemplateFileSystem.getTemplateResourceDirectory(siloID, reportTemplate.getID()), reportTemplate);

            // Unlike the update path, the custom file is passed even when null, so the manager
            // decides what a file-less create means.
            if(templateManager != null) 
            {
                templateManager.createCustomReportData(reportTemplate, customTemplate);
            }

            // The last step is to create the template file persistence
            m_reportTemplateFileSystem.createSiloReportTemplate(siloID, reportTemplate);
        }
        catch(ReportTemplateRepositoryException | IOException e)
        {
            // Any repository problem will have to result in a rollback.
            throw new ReportTemplateServiceException(e);
        }
    }

    /**
     * Looks the ID up in the repository and returns null both when the template is missing and
     * when it is unlicensed for the current silo, so callers cannot tell the two cases apart.
     */
    @Override
    public ReportTemplate getReportTemplate(ReportTemplateID templateID)
    {
        if(templateID == null) {
            throw new IllegalArgumentException("Report template ID cannot be null.");
        }

        // The license check uses the requesting silo's feature set from the provider, so the same
        // ID can be visible to one silo and hidden from another.
        SiloID siloID = m_siloIDProvider.getID();

        //Filter out unlicensed templates.
        ReportLicenseChecker licenseChecker = new ReportLicenseChecker(
                m_featureSetProvider.getSiloFeatureSet(siloID));

        ReportTemplate template = m_reportTemplateRepository.getReportTemplate(templateID);
        // The null check comes first because the license checker is only handed a template that
        // exists.
        if(template != null && licenseChecker.isReportTemplateLicensed(template)) {
            return template;
        }

        return null;
    }

    /**
     * Returns every repository template (silo and global) that the current silo is licensed for,
     * and sets flags on the returned objects as a side effect. The built-in flag is set on every
     * template, while the global and editable flags are set only on the licensed ones. A template
     * counts as editable when its type is among getCustomReportTemplateTypes for this silo.
     */
    @Override
    public Collection<ReportTemplate> getLicensedReportTemplates()
            throws ReportTemplateServiceException
    {
        //All applicable report templates in this silo (including global).
        Collection<ReportTemplate> reportTemplates = m_reportTemplateRepository.getReportTemplates();

        //Hold the subset of available repository templates.
        Collection<ReportTemplate> availableReportTemplates = new ArrayList<>(reportTemplates.size());

        //Filter out unlicensed templates.
        SiloID siloID = m_siloIDProvider.getID();
        // Built once for the whole loop from the requesting silo's feature set.
        ReportLicenseChecker licenseChecker = new ReportLicenseChecker(
                m_featureSetProvider.getSiloFeatureSet(siloID));

        // Computed once here rather than per template, since it depends only on the silo's feature
        // set.
        Collection<ReportTemplateType> customTemplateTypes = getCustomReportTemplateTypes();

        try
        {
            for (ReportTemplate template : reportTemplates)
            {
                // Set before the license check, so even templates filtered out below carry an
                // updated built-in flag.
                template.setBuiltIn(m_reportTemplateFileSystem
                        .isBuiltinReportTemplate(template.getID()));
                if (licenseChecker.isReportTemplateLicensed(template))
                {
                    template.setGlobal(m_reportTemplateFileSystem
                            .isGlobalReportTemplate(template.getID()));
                    // For example, a JASPER template is editable only when the silo's feature set
                    // supports template uploads.
                    template.setEditable(customTemplateTypes.contains(template.getType()));
                    availableReportTemplates.add(template);
                }
            }
        }
        catch (IOException ex)
        {
            // A single I/O failure on any template aborts the whole listing instead of skipping
            // that template.
            throw new ReportTemplateServiceException(ex);
        }

        return availableReportTemplates;
    }

    /**
     * Takes the licensed list, including its flag side effects, and further drops deprecated
     * templates, so its result is always a subset of getLicensedReportTemplates.
     */
    @Override
    public Collection<ReportTemplate> getAvailableReportTemplates()
            throws ReportTemplateServiceException
    {
        //Hold the subset of available repository templates.
        Collection<ReportTemplate> availableReportTemplates = new ArrayList<>();

        //Filter out deprecated templates.
        for (ReportTemplate template : getLicensedReportTemplates())
        {
            if (!template.isDeprecated())
            {
                availableReportTemplates.add(template);
            }
        }

        return availableReportTemplates;
    }

    @Override
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_REPORT_TEMPLATES)
    @Transactional(value = "adminTxManager", rollbackFor = ReportTemplateServiceException.class)
    public void removeGlobalReportTemplate(ReportTemplateID templateID)
            throws ReportTemplateServiceException
    {
        // A null ID fails with a NullPointerException before the superuser check or any repository
        // access.
        Objects.requireNonNull(templateID, "Report template cannot be null.");
        User user = m_userProvider.getUser();
        if(!user.isSuperUser()) {
            throw new ReportTemplateServiceException(
                "Must be a super user to remove global report templates");
        }

        try
        {
            // First, you can't remove templates that are in use.
            List<String> reports = m_reportTemplateRepository.getReportsForTemplateID(templateID);
            // A null list and an empty list both mean that no report uses the template.
            if(reports != null && !reports.isEmpty())
            {
                // The report names are rendered as, for example, "[Weekly, Monthly]" for the
                // message argument.
                throw new ReportTemplateServiceException("report.template.delete.in.use", 
                        Arrays.toString(reports.toArray()));
            }

            // Repository first, then the file store; a file-store failure is wrapped and rolls
            // back the repository removal.
            m_reportTemplateRepository.removeGlobalReportTemplate(templateID);
            m_reportTemplateFileSystem.removeGlobalReportTemplate(templateID);
        }
        catch(ReportTemplateRepositoryException | IOException e)
        {
            throw new ReportTemplateServiceException(e);
        }
    }

    /**
     * Removes a silo template from the repository and the file store; its custom template
     * resources are deleted only after the transaction commits, so a rollback leaves them in
     * place.
     */
    @Override
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_REPORT_TEMPLATES)
    @Transactional(rollbackFor = ReportTemplateServiceException.class)
    public void removeSiloReportTemplate(ReportTemplateID templateID)
            throws ReportTemplateServiceException
    {
        Objects.requireNonNull(templateID, "Report template cannot be null.");
        SiloID siloID = m_siloIDProvider.getID();

        try
        {
            // First, you can't remove templates that are in use
            List<String> reports = m_reportTemplateRepository.getReportsForTemplateID(templateID);
            if(reports != null && !reports.isEmpty())
            {
                throw new ReportTemplateServiceException("report.template.delete.in.use", 
                        Arrays.toString(reports.toArray()));
            }

            // The template is loaded before anything is deleted, because the after-commit cleanup
            // needs its data once the files are gone.
            final ReportTemplate reportTemplate = m_reportTemplateFileSystem.getSiloReportTemplate(siloID, templateID); 
            
            // A template missing from the file store is an error here, so removing an unknown ID
            // does not succeed silently.
            if(reportTemplate == null)
            {
                throw new ReportTemplateServiceException("Unable to delete a file that does not exist");
            }

            // We will need this later to clear up custom template resources after the transaction.
            final File templateResouceDir = m_reportTemplateFileSystem.getTemplateResourceDirectory(siloID, reportTemplate.getID()); 

            // Repository first, then the file store, matching the order used by creates and
            // updates.
            m_reportTemplateRepository.removeSiloReportTemplate(templateID);
            m_reportTemplateFileSystem.removeSiloReportTemplate(siloID, templateID);

            // Spring's registerSynchronization needs active transaction synchronization, which the
            // @Transactional boundary provides; afterCommit runs only on a successful commit.
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                @Override
                public void afterCommit() {
                    // Runs after the commit, so any failure is only logged inside
                    // removeJasperTemplateResources and cannot undo the removal.
                    removeJasperTemplateResources(templateResouceDir, reportTemplate, siloID);
                }
            });
        }
        catch(IOException | ReportTemplateRepositoryException e)
        {
            throw new ReportTemplateServiceException(e);
        }
    }

    @Override
    public Collection<ReportTemplateType> getCustomReportTemplateTypes()
    {
        // Starts from every ReportTemplateType and drops the ones the silo's feature set does not
        // allow. For example, a silo without upload support and without RICHDATAEXPORT gets every
        // type except JASPER and DATA.
        SiloID siloID = m_siloIDProvider.getID();
        IFeatureSet featureSet = m_featureSetProvider.getSiloFeatureSet(siloID);

        List<ReportTemplateType> customTypes = new ArrayList<>();
        for(ReportTemplateType type : ReportTemplateType.values())
        {
            // JASPER passes only when the feature set supports uploading report templates; every
            // other type passes this test.
            if(featureSet.isUploadReportTemplatesSupported() || type != ReportTemplateType.JASPER)
            {
                // DATA passes only when RICHDATAEXPORT is licensed; every other type passes this
                // test.
                if(featureSet.isLicensedOption(LicensedOption.RICHDATAEXPORT)  || type != ReportTemplateType.DATA)
                {
                    customTypes.add(type);
                }
            }
        }

        return customTypes;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public boolean isBuiltinReportTemplate(ReportTemplateID templateID)
    {
        // An I/O failure is logged and reported as not built-in, so this method never throws.
        try
        {
            return m_reportTemplateFileSystem.isBuiltinReportTemplate(templateID);
        }
        catch (IOException ex)
        {
            LoggerConstants.DEFAULT_LOGGER.error("Unable to find builtin report template {}", templateID, ex);
            return false;
        }
    }

    @Override
    public boolean isGlobalReportTemplate(ReportTemplateID templateID)
    {
        // Same as the built-in check: an I/O failure is logged and reported as not global.
        try
        {
            return m_reportTemplateFileSystem.isGlobalReportTemplate(templateID);
        }
        catch (IOException ex)
        {
            LoggerConstants.DEFAULT_LOGGER.error("Unable to find global report template {}", templateID, ex);
            return false;
        }
    }

    /**
     * Synchronized so only one thread builds the shared cache. The map is filled once per instance
     * and never refreshed, so license changes after the first call are not reflected. A section
     * with a license option is kept only when both the static license manager and the global
     * feature set grant that option, and the live map is returned to callers.
     */
    @Override
    public synchronized Map<String, Pair<ReportSectionConfig, Integer>> getReportSectionConfigs()
            throws ReportTemplateServiceException
    {
        // If we don't have a license manager then this code can't possibly work
        if(ms_licManager == null)
            throw new IllegalStateException("The license manager was never configured properly");

        // Lazily load these report sections
        if(m_licensedReportSections == null)
        {
            // Assigned before it is filled; later calls skip the build because this field is no
            // longer null.
            m_licensedReportSections = new HashMap<>();
            // Memo of option name to result, so each license option is checked once even when many
            // sections share it.
            Map<String, Boolean> licensedOptions = new HashMap<>();

            // Iterate through each report section and only add the ones with the required licenses
            try
            {
                // Each entry holds the section config in slot A and an integer in slot B; both are
                // copied into the cache unchanged.
                Map<String, Pair<ReportSectionConfig, Integer>> reportSections =
                        m_reportTemplateRepository.getReportSections();
                for (Map.Entry<String, Pair<ReportSectionConfig, Integer>> entry :
                    reportSections.entrySet())
                {

                    //Check whether the section has an associated license option.
                    String licenseOption = entry.getValue().getA().newInstance().getLicenseOption();
                    // A section without a license option is always kept; otherwise
                    // LicensedOption.valueOf below throws IllegalArgumentException for a name that
                    // is not an enum constant, and that exception is not caught here.
                    if (licenseOption != null)
                    {

                        //Check if we have this in the license manager.
                        LicensedOption option = LicensedOption.valueOf(licenseOption);
                        Boolean licensed = licensedOptions.get(licenseOption);
                        if (licensed == null)
                        {
                            // Both checks must pass; the feature set here is the global one, not
                            // the requesting silo's.
                            if (ms_licManager.isLicensedOption(licenseOption)
                                    && FeatureSet.getFeatureSet().isLicensedOption(option))

                            {
                                licensed = Boolean.TRUE;
                            }
                            else
                            {
                                licensed = Boolean.FALSE;
                                // Because of the memo, this warning is logged once per option
                                // rather than once per section.
                                LoggerConstants.DEFAULT_LOGGER.warn("Not licensed for {} reporting.", licenseOption);
                            }

                            licensedOptions.put(licenseOption, licensed);
                        }

                        // Auto-unboxing of the memoized Boolean decides whether this section is
                        // dropped.
                        if (!licensed)
                        {
                            // Removes any earlier entry under this key and moves on to the next
                            // section.
                            m_licensedReportSections.remove(entry.getKey());
                            continue;
                        }
                    }

                    // Keeps the first value stored for a key rather than replacing it.
                    if (!m_licensedReportSections.containsKey(entry.getKey()))
                    {
                        m_licensedReportSections.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            catch (InstantiationException | IllegalAccessException |
                    ReportTemplateRepositoryException e)
            {
                // The reflective instantiation failures and repository failures share one checked
                // wrapper.
                throw new ReportTemplateServiceException(e);
            }
        }

        return m_licensedReportSections;
    }

    @Override
    public List<String> retrieveRestrictedReportSections()
            throws ReportTemplateServiceException
    {
        try
        {
            // Restricted sections are looked up in the repository on every call, with no caching.
            return m_reportTemplateRepository.retrieveSiloRestrictedReportSections();
        }
        catch (ReportTemplateRepositoryException e)
        {
            throw new ReportTemplateServiceException(e);
        }
    }

    @Override
    public ReportTemplateID getGlobalReportTemplateID(String templateName)
            throws ReportTemplateServiceException
    {

        Objects.requireNonNull("Report template name cannot be null.");
        try
        {
            // Returns whatever the repository gives, which getAvailableReportTemplateName treats
            // as free when it is null.
            return m_reportTemplateRepository.getGlobalReportTemplateID(templateName);
        }
        catch(ReportTemplateRepositoryException e)
        {
            throw new ReportTemplateServiceException(e);
        }
    }

    @Override
    public ReportTemplateID getSiloReportTemplateID(String templateName)
            throws ReportTemplateServiceException
    {

        // Unlike the global lookup, a null name is rejected here with IllegalArgumentException.
        if(templateName == null) {
            throw new IllegalArgumentException("Report template name cannot be null.");
        }

        try
        {
            return m_reportTemplateRepository.getSiloReportTemplateID(templateName);
        }
        catch(ReportTemplateRepositoryException e)
        {
            throw new ReportTemplateServiceException(e);
        }
    }

    /**
     * Creates a global template under adminTxManager for superusers only. It validates fields,
     * checks the license against the global feature set, turns a placeholder ID into a real one
     * using the global lookup (null silo), then writes the repository before the file store.
     */
    @Override
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_REPORT_TEMPLATES)
    @Transactional(value = "adminTxManager", rollbackFor = ReportTemplateServiceException.class)
    public void createGlobalReportTemplate(ReportTemplate template)
            throws ReportTemplateServiceException
    {

        if(template == null) {
            throw new IllegalArgumentException("Report template cannot be null.");
        }

        User user = m_userProvider.getUser();
        if(!user.isSuperUser()) {
            throw new ReportTemplateServiceException(
                    "Must be a super user to create global report templates");
        }
        try
        {
            validateReportTemplate(template);
            validateReportTemplateLicense(template, null);
            // A null silo makes setNewReportTemplateID look for an existing global template with
            // the derived ID.
            setNewReportTemplateID(template, null, m_reportTemplateRepository);
            m_reportTemplateRepository.createGlobalReportTemplate(template);
            m_reportTemplateFileSystem.createGlobalReportTemplate(template);
        }
        catch(ReportTemplateRepositoryException | IOException e)
        {
            // Any repository problem will have to result in a rollback.
            throw new ReportTemplateServiceException(e);
        }
    }

    /**
     * Lists the names of sections that are available in the repository, present in the globally
     * licensed cache, and licensed for the requesting silo. For example, a section passed by the
     * global license but whose option the silo lacks is left out, while a section with no license
     * option is always listed.
     */
    @Override
    public List<String> getReportSectionNames()
            throws ReportTemplateServiceException
    {
        //Filter out unlicensed sections.
        SiloID siloID = m_siloIDProvider.getID();

        IFeatureSet csfs = m_featureSetProvider.getSiloFeatureSet(siloID);

        List<String> sectionNames = new ArrayList<>();
        // Throws IllegalStateException when no license manager has been set, and the first call
        // builds the shared cache.
        Map<String, Pair<ReportSectionConfig, Integer>> configs = getReportSectionConfigs();
        for (String reportSectionName : m_reportTemplateRepository.getAvailableReportSections())
        {
            Pair<ReportSectionConfig, Integer> configInfo = configs.get(reportSectionName);
            // Sections missing from the cache, because they are unlicensed globally or unknown,
            // are skipped.
            if(null == configInfo)
            {
                continue;
            }

            ReportSectionConfig config = configInfo.getA();
            try
            {
                // A fresh section object is created only to read its license option.
                String licenseOption = config.newInstance().getLicenseOption();

                //Is the section specific to certain products?
                if(licenseOption == null || csfs.isLicensedOption(LicensedOption.valueOf(licenseOption)))
                {
                    // The config's own name is added, not the repository key it was found under.
                    sectionNames.add(config.getName());
                }
            }
            catch (InstantiationException | IllegalAccessException e)
            {
                // A section that cannot be instantiated is logged at debug level and left out
                // instead of failing the whole list.
                LoggerConstants.DEFAULT_LOGGER.debug("Couldn't instantiate a report section object in order to " +
                    "check whether or not it is licensed.", e);
            }
        }

        return sectionNames;
    }

    /**
     * Validates the description field required for every report template.
     *
     *
     * @param template The report template to validate
     *
     * @throws ReportTemplateServiceException If the description is not valid.
     */
    private void validateReportDescription(ReportTemplate template)
        throws ReportTemplateServiceException
    {
        // Same blank-description rule as validateReportTemplate, reused by setNewReportTemplateID
        // before it assigns a real ID.
        ReportTemplateDescriptor templateDescriptor = template.getDescriptor();
        String description = templateDescriptor.getDescription();
        if(description == null || description.trim().isEmpty())
        {
            // Throws with ErrorType.DESCRIPTION for a null, empty or whitespace-only description.
            throw new ReportTemplateServiceException("report.template.description.missing",
                    ReportTemplateServiceException.ErrorType.DESCRIPTION);
        }
    }

    /**
     * Only a template still carrying NEW_TEMPLATE_ID gets a new ID; any other ID is left
     * untouched. The ID is derived from the template name, and if that ID already exists in the
     * given scope "_" plus the current time in milliseconds is appended, giving for example
     * X_<millis> for a derived ID X.
     */
    private void setNewReportTemplateID(ReportTemplate template, SiloID siloID,
            ReportTemplateRepository reportTemplateRepository)
        throws ReportTemplateServiceException, ReportTemplateRepositoryException
    {
        ReportTemplateID templateID = template.getID();

        if(ReportTemplateID.NEW_TEMPLATE_ID.equals(templateID))
        {
            ReportTemplateDescriptor templateDescriptor = template.getDescriptor();

            try
            {
                // fromName can throw IllegalArgumentException for a name it cannot turn into an
                // ID; the catch below maps that to an invalid-ID error.
                templateID = ReportTemplateID.fromName(templateDescriptor.getName());
                boolean exists;
                // A null silo means a global create, so the clash is checked among global
                // templates.
                if(siloID == null)
                {
                    exists = reportTemplateRepository.getGlobalReportTemplate(templateID) != null;
                }
                else
                {
                    exists = reportTemplateRepository.getSiloReportTemplate(templateID) != null;
                }

                if(exists)
                {
                    // The timestamp suffix is not checked again against the repository.
                    templateID = new ReportTemplateID(templateID + "_" + 
                            Long.toString(System.currentTimeMillis()));
                }

                // Validated before setID, so a failed description leaves the placeholder ID on the
                // template.
                validateReportDescription(template);
                template.setID(templateID);
            }
            catch(IllegalArgumentException ex)
            {
                // Any IllegalArgumentException in the block becomes an invalid-ID error flagged as
                // a NAME problem.
                throw new ReportTemplateServiceException("report.template.id.invalid",
                        templateID.getID(), ReportTemplateServiceException.ErrorType.NAME);
            }
        }
    }

    /**
     * Set the silo specific or global feature set.  This is normally not expected
     * to happen, but is provided for testing.
     *
     *
     * @param featureSetProvider the feature set to set.
     */
    protected void setFeatureSetProvider(FeatureSetProvider featureSetProvider)
    {
        // Rejects null so that m_featureSetProvider stays non-null for the read methods.
        if(featureSetProvider == null)
            throw new IllegalArgumentException("The feature set provider parameter cannot be null");
        m_featureSetProvider = featureSetProvider;
    }

    /**
     * Validates the fields required for every report template.
     *
     *
     * @param template The report template to validate
     *
     * @throws ReportTemplateServiceException If the template is missing required fields.
     */
    private void validateReportTemplate(ReportTemplate template)
        throws ReportTemplateServiceException
    {
        // Checks, in order: a non-empty name of at most REPORT_NAME_MAX_LENGTH characters, a
        // non-blank description, at least one section for DOCUMENT templates and at least one
        // attribute for DATA templates; other types get no content check.
        String templateName = template.getDescriptor().getName();
        if(templateName == null || templateName.isEmpty()) {
            throw new ReportTemplateServiceException("report.template.name.missing",
                    ReportTemplateServiceException.ErrorType.NAME);
        }

        // 250 characters pass and 251 fail, with the limit passed as the message argument.
        if(templateName.length() > REPORT_NAME_MAX_LENGTH) {
            throw new ReportTemplateServiceException("report.template.name.length.exceeded",
                Integer.toString(REPORT_NAME_MAX_LENGTH), ReportTemplateServiceException.ErrorType.NAME);
        }

        String description = template.getDescriptor().getDescription();
        // trim() makes a whitespace-only description count as missing.
        if(description == null || description.trim().isEmpty())
        {
            throw new ReportTemplateServiceException("report.template.description.missing",
                    ReportTemplateServiceException.ErrorType.DESCRIPTION);
        }

        // Only hasNext() is used on this iterator, so no section is consumed.
        Iterator<ReportSectionConfig> reportSectionConfigIter = template.getReportSections();
        List<ReportAttribute> reportAttributes = template.getAttributes();
        // The type decides which content rule applies; a template of any other type skips both
        // branches.
        if(ReportTemplateType.DOCUMENT.equals(template.getType()) && !reportSectionConfigIter.hasNext())
        {
            throw new ReportTemplateServiceException("report.template.sections.missing");
        }
        else if(ReportTemplateType.DATA.equals(template.getType()) && reportAttributes.isEmpty())
        {
            throw new ReportTemplateServiceException("report.template.attributes.missing");
        }
    }

    /**
     * Returns whether or not the current user can generate restricted reports
     *
     * @return <b>true</b> if the user is a super user or if they have the global privilege
     * required to generate restricted reports; otherwise <b>false</b>.
     */
    private boolean canGenerateRestrictedReports()
    {
        // A superuser is allowed without looking up the privilege repository.
        User user = m_userProvider.getUser();
        return user.isSuperUser() || m_userPrivRepo.hasGlobalPrivilege(user.getUserID(),
                Privilege.GLOBAL_RESTRICTED_REPORTS);
    }

    /**
     * Checks to see that the given report template can be generated by the caller and, if not, then
     * show an error message.
     *
     *
     * @param reportTemplate The report template to be checked
     *
     * @throws ReportTemplateServiceException If the given report template contains restricted report
     * sections and the current user is not a super user and doesn't have the global privilege to
     * generate restricted report definitions.
     */
    private void checkCreateRestrictedReportTemplates(ReportTemplate reportTemplate)
            throws ReportTemplateServiceException
    {
        // If they are going to create a report definition that has restricted report sections, then
        // these two methods will throw an exception.
        if(!canGenerateRestrictedReports())
        {
            // Each section name is tested against the silo's restricted list, and the first match
            // ends the check with an exception.
            Iterator<ReportSectionConfig> iter = reportTemplate.getReportSections();
            while(iter.hasNext())
            {
                ReportSectionConfig config = iter.next();
                // The restricted list is fetched from the repository again for every section in
                // the template.
                if(retrieveRestrictedReportSections().contains(config.getName()))
                {
                    throw new ReportTemplateServiceException(
                            "report.template.sections.insufficient.privileges");
                }
            }
        }
    }

    /**
     * Returns whether the given report template name is a duplicate of another report name.
     *
     *
     * @param name The template name to check
     * @param reportTemplateRepository The repository where the report template will live
     * @param siloID The silo where the template name will live
     *
     * @return <b>true</b> if the given template name is a duplicate of another template name; otherwise <b>false</b>.
     * @throws ReportTemplateRepositoryException If there's a problem grabbing the report names from the repository
     */
    private boolean isADuplicateTemplateName(String name,
            ReportTemplateRepository reportTemplateRepository, SiloID siloID)
            throws ReportTemplateRepositoryException
    {
        // Check to see if this template name can't be used becasue it is the same as an old template format
        for(ReportFormat reportFormat : ReportFormat.getReportFormats(ReportFormat.ReportFormatTemplateType.NOT_TEMPLATED))
        {
            // Legacy formats that are not templated reserve their descriptions as names; after
            // them, a name used by any silo template is also reported as taken.
            if(name.equals(reportFormat.getDescription()))
                return true;
        }

        // Check to see if this template name can't be used because at least one silo contains this template already
        if(reportTemplateRepository.getSiloReportTemplateID(name) != null)
            return true;

        // Neither a legacy format description nor a silo template uses the name.
        return false;
    }

    /**
     * Verifies that the user, if caller, is licensed to perform operations on the provided template.
     * @param reportTemplate The report template to be checked
     * @param siloID the ID of the requesting silo
     *
     *
     */
    private void validateReportTemplateLicense(ReportTemplate reportTemplate, SiloID siloID)
            throws ReportTemplateServiceException
    {

        // A null silo selects the global feature set; these static lookups bypass
        // m_featureSetProvider, so replacing the provider does not change this check.
        IFeatureSet csfs = (siloID != null ? SiloFeatureSet.getSiloFeatureSet(siloID) :
                FeatureSet.getFeatureSet());

        //is the requested template licensed?
        ReportLicenseChecker checker = new ReportLicenseChecker(csfs);
        // The message argument is the template's ID string.
        if(!checker.isReportTemplateLicensed(reportTemplate))
        {
            throw new ReportTemplateServiceException("report.template.op.not.licensed",
                    reportTemplate.getID().getID());
        }
    }

    /**
     * Builds a new template through the copy constructor and gives it a fresh descriptor holding
     * the new name plus the source descriptor; nothing is persisted.
     */
    protected ReportTemplate createReportTemplateCopy(ReportTemplate reportTemplate, String newTemplateName) {

        ReportTemplateDescriptor currentDescriptor = reportTemplate.getDescriptor();
        ReportTemplateDescriptor descriptor = new ReportTemplateDescriptor(newTemplateName, currentDescriptor);
        ReportTemplate newReportTemplate = new ReportTemplate(reportTemplate);
        newReportTemplate.addDescriptor(descriptor);

        return newReportTemplate;
    }

    /**
     * Returns the requested name if no template in the chosen scope (global for a null silo, silo
     * otherwise) uses it, else the first free "name N" with N counting up from 2. For example,
     * with "Audit Copy" and "Audit Copy 2" taken, the result is "Audit Copy 3". The loop runs
     * until a lookup returns null.
     */
    private String getAvailableReportTemplateName(SiloID siloID, String templateName)
        throws ReportTemplateServiceException {

        Object templateID = null;

        //verify name availability
        if(siloID == null) {
            templateID = getGlobalReportTemplateID(templateName);
        } else {
            templateID = getSiloReportTemplateID(templateName);
        }

        // no existing templates found
        if(templateID == null) {
            return templateName;
        }

        //find next available name
        StringBuilder newTemplateNameBuilder = new StringBuilder(templateName);
        // The space separates the base name from the numeric suffix.
        newTemplateNameBuilder.append(' ');
        // The prefix length, including the space, that each attempt truncates back to.
        int searchLength = newTemplateNameBuilder.length();
        String newTemplateName;
        int count = 2;

        while(true) {
            // Trims off the previous number so each attempt is exactly the base name, a space and
            // one number.
            newTemplateNameBuilder.setLength(searchLength);
            // The counter is increased after use, so the first candidate is "name 2".
            newTemplateNameBuilder.append(count++);
            newTemplateName = newTemplateNameBuilder.toString();

            if(siloID == null) {
                templateID = getGlobalReportTemplateID(newTemplateName);
            } else {
                templateID = getSiloReportTemplateID(newTemplateName);
            }

            // A non-null ID means this candidate is taken, so the next number is tried.
            if(templateID != null) {
                continue;
            }

            // found a new available name
            break;
        }

        return newTemplateName;
    }

    /**
     * Runs after the removal has committed; it asks the factory for the template's custom-data
     * manager and removes the custom data if there is one. Any exception is logged and swallowed,
     * because the template is already gone and nothing can be rolled back.
     */
    private void removeJasperTemplateResources(File templateResouceDir, ReportTemplate reportTemplate, SiloID siloID) {
            // Make sure we clean up any resources that might have been in use.
        try {
            ICustomReportTemplateDataAccess templateManager = CustomReportTemplateDataManagerFactory
                .getCustomReportTemplateDataAccess(
                    templateResouceDir, reportTemplate);
    
            if(templateManager != null) 
            {
                templateManager.removeCustomReportData(reportTemplate);
            }
        }
        catch(Exception e) {
            LoggerConstants.DEFAULT_LOGGER.error("Error deleting jasper template resources.", e);
        }
    }
}
