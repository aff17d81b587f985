package com.belbeno.nexpose.report.validator;

import com.belbeno.contracts.Contracts;
import com.belbeno.db.postgres.PostgresTranslatedException;
import com.belbeno.editions.IFeatureSet;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.asset.group.AssetGroup;
import com.belbeno.nex.domain.asset.group.AssetGroupRepository;
import com.belbeno.nex.domain.privilege.UserPrivilegeRepository;
import com.belbeno.nex.nsc.locale.LocalizationService;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.db.schema.rdm.ReportingDataModelVersion;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.PrivilegeScope;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.assets.Asset;
import com.belbeno.nexpose.assets.AssetRepository;
import com.belbeno.nexpose.editions.FeatureSetProvider;
import com.belbeno.nexpose.report.ReportConfig;
import com.belbeno.nexpose.report.ReportConfigID;
import com.belbeno.nexpose.report.ReportConfigSummary;
import com.belbeno.nexpose.report.ReportException;
import com.belbeno.nexpose.report.ReportFormat;
import com.belbeno.nexpose.report.ReportRepository;
import com.belbeno.nexpose.report.ReportSectionConfig;
import com.belbeno.nexpose.report.ReportTemplateRepository;
import com.belbeno.nexpose.report.ReportTemplateType;
import com.belbeno.nexpose.report.RiskTrendProperties;
import com.belbeno.nexpose.report.custom.ReportingDataModelQueryValidator;
import com.belbeno.nexpose.report.exporters.sql.SQLReportExporter;
import com.belbeno.nexpose.report.exporters.sql.SQLReportInvalidQueryException;
import com.belbeno.nexpose.report.service.ReportLicenseChecker;
import com.belbeno.nexpose.report.service.ReportServiceException;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteRepository;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReportConfigValidator {
    private static final Pattern EMAIL_PATTERN = Pattern.compile("^.+@.+\\..+$");
    private IRequestUserProvider m_requestUserProvider;
    private ReportRepository m_reportRepository;
    private ReportTemplateRepository m_reportTemplateRepository;
    private UserPrivilegeRepository m_userPrivilegeRepository;
    private AssetRepository m_assetRepository;
    private AssetGroupRepository m_assetGroupRepository;
    private SiteRepository m_siteRepository;
    private ISiloIDProvider m_siloIDProvider;
    /**
     * A default provider is created here, and the protected setter below can replace it.
     */
    private FeatureSetProvider m_featureSetProvider = new FeatureSetProvider();
    private LocalizationService m_localizationService;

    /**
     * Each repository setter refuses null with IllegalArgumentException, so an injected
     * collaborator is never left unset by a null argument.
     */
    public void setReportRepository(ReportRepository reportRepository) {
        if (reportRepository == null) {
            throw new IllegalArgumentException("The report repository parameter cannot be null");
        }

        m_reportRepository = reportRepository;
    }

    public void setReportTemplateRepository(ReportTemplateRepository reportTemplateRepository) {
        if (reportTemplateRepository == null) {
            throw new IllegalArgumentException("The report template repository parameter cannot be null");
        }

        m_reportTemplateRepository = reportTemplateRepository;
    }

    public void setUserPrivilegeRepository(UserPrivilegeRepository privilegeRepository) {
        if (privilegeRepository == null) {
            throw new IllegalArgumentException("The user privilege repository parameter cannot be null");
        }

        m_userPrivilegeRepository = privilegeRepository;
    }

    public void setAssetRepository(AssetRepository assetRepository) {
        if (assetRepository == null) {
            throw new IllegalArgumentException("The asset repository parameter cannot be null");
        }

        m_assetRepository = assetRepository;
    }

    public void setAssetGroupRepository(AssetGroupRepository assetGroupRepository) {
        if (assetGroupRepository == null) {
            throw new IllegalArgumentException("The asset group repository parameter cannot be null");
        }

        m_assetGroupRepository = assetGroupRepository;
    }

    public void setSiteRepository(SiteRepository siteRepository) {
        if (siteRepository == null) {
            throw new IllegalArgumentException("The site repository parameter cannot be null");
        }

        m_siteRepository = siteRepository;
    }

    public void setSiloIDProvider(ISiloIDProvider siloIDProvider) {
        if (siloIDProvider == null) {
            throw new IllegalArgumentException("The silo ID provider parameter cannot be null");
        }

        m_siloIDProvider = siloIDProvider;
    }

    public void setUserProvider(IRequestUserProvider userProvider) {
        if (userProvider == null) {
            throw new IllegalArgumentException("The request user provider parameter cannot be null");
        }

        m_requestUserProvider = (IRequestUserProvider) Contracts.nonNullValue(userProvider, "user provider");
    }

    public void setLocalizationService(final LocalizationService localizationService) {
        m_localizationService = (LocalizationService) Contracts.nonNullValue(localizationService, "localization service");
    }

    /**
     * Validates a given report configuration.
     */
    public void validate(ReportConfig reportConfig) throws ReportServiceException {
        if (reportConfig == null) {
            throw new IllegalArgumentException("The report configuration must not be null");
        }

        // New configs have no stored row yet, so only updates are checked for existence. The
        // checks below run in a fixed order and the first failure throws, so reordering them
        // changes which error code the caller sees for a config with several problems.
        if (!reportConfig.hasNewReportConfigID()){
            // check that config exists with ReportConfigID
            checkConfigExists(reportConfig);
        }
        // check that distribution settings make sense. Requires a valid
        // sender and owner email
        checkDistributionSettings(reportConfig);
        // check that the report name is unique
        checkReportNameIsUnique(reportConfig);
        // check that the request user is the owner of the report or a global administrator
        checkOwner(reportConfig.getOwner());
        // check that the owner has access to restricted reports if it shematic or database format
        checkRestrictedReportPrivilege(reportConfig);
        //check that the request user can add users/send to ticket assignees
        checkReportUserPrivilege(reportConfig);
        // check that the owner has permission if storing on the server
        checkStoreOnServer(reportConfig);
        // validate features such as VT support
        validateFeatureSupport(reportConfig);
        // validate the risk trend properties (if any)
        checkRiskTrendProperties(reportConfig);
        // check that the owner can perform the actions required to generate the content
        checkOwnerContentAccess(reportConfig);
        // check it report exporter format is restricted
        checkIfContainsRestrictedReportFormat(reportConfig);
        // check if the report template sections are valid for the report exporter format
        checkReportFormatIsCompatibleWithTemplateSections(reportConfig);
        // check if report exporter format is compatible with report template
        checkReportFormatTemplateCompatability(reportConfig);
        // Check to see if all users in the list are valid
        checkReportUsers(reportConfig);

        checkReportFilter(reportConfig);

        checkReportLanguage(reportConfig);
    }

    /**
     * Validates that the report config has a valid scope for generation operations.
     */
    public void validateScopeForGeneration(ReportConfig reportConfig) throws ReportServiceException {
        // SQL exports carry their own query, which checkReportFilter requires. So SQL needs no
        // asset scope, while every other format needs at least one of assets, asset groups, tags,
        // sites or scans.
        switch(reportConfig.getExporterConfig().getFormat()) {
            case SQL:
                break;

            default:
                // validate that the config has a scope defined for assets
                if (reportConfig.getAssets().isEmpty() &&
                    reportConfig.getAssetGroups().isEmpty() &&
                    reportConfig.getTags().isEmpty() &&
                    reportConfig.getSites().isEmpty() &&
                    reportConfig.getScans().isEmpty()) {
                    throw new ReportServiceException("The scope is not set for report generation.",
                                                       ReportServiceException.ErrorCode.REQUIRES_SCOPE_FOR_GENERATION);
                }

                break;
        }
    }

    /**
     * Validates that the owner is the object or a global administrator.
     */
    public void validateOwner(ReportConfig reportConfig) throws ReportServiceException {
        checkOwner(reportConfig.getOwner());
    }

    /**
     * Validates that the owner is the object or a global administrator.
     */
    public void validateOwner(ReportConfigSummary reportConfigSummary) throws ReportServiceException {
        checkOwner(reportConfigSummary.getOwner());
    }

    /**
     * Validates access to the report.
     * Access OK when it is owner, super user or it is ticket assignee and has access
     */
    public void validateViewAccess(ReportConfigID id) throws ReportServiceException {
        // The order matters. A global administrator returns before the summary is loaded. The
        // owner comes next. Anyone else must hold the ticket assignee privilege and also be on the
        // report's user list. Both refusals use REQUIRES_OWNER.
        int requestedBy = m_requestUserProvider.getUser().getUserID();
        if (m_userPrivilegeRepository.hasPrivilege(requestedBy,
                    Privilege.GLOBAL_ALL_PRIVILEGE,
                    PrivilegeScope.GLOBAL, 0)) {
            // super
            return;
        }

        ReportConfigSummary rcs = m_reportRepository.getReportConfigSummary(id);
        int owner = rcs.getOwner();

        if (owner == requestedBy) {
            // It is owner
            return;
        }

        if (!m_userPrivilegeRepository.hasPrivilege(requestedBy,
                    Privilege.GLOBAL_TICKET_ASSIGNEE,
                    PrivilegeScope.GLOBAL, 0)) {
            // not the owner and lacks the ticket assignee privilege
            throw new ReportServiceException("The owner for the report is not valid.",
                    ReportServiceException.ErrorCode.REQUIRES_OWNER);
        }

        for (User u : m_reportRepository.getReportConfigUsers(id)) {
            if (u.getUserID() == requestedBy) {
                // and is assignee
                return;
            }
        }

        // none of the above true
        throw new ReportServiceException("The owner of the report is not valid.",
                ReportServiceException.ErrorCode.REQUIRES_OWNER);
    }

    /**
     * Validates that report config for generation.
     * This includes checkOwner, checkRestrictedreportprivilege, ...
     */
    public void validateForGeneration(ReportConfig reportConfig) throws ReportServiceException {
        // This runs only the owner, restricted-section and RTF checks. The name, distribution,
        // license, scope and language checks from validate are not repeated here.
        if (reportConfig == null) {
            throw new IllegalArgumentException("The report configuration must not be null");
        }

        // check that the request user is the owner of the report or a global administrator
        checkOwner(reportConfig.getOwner());

        // check that it is not a restricted type
       checkRestrictedReportPrivilege(reportConfig);

        // check that the report exporter format is valid for the sections
        checkReportFormatIsCompatibleWithTemplateSections(reportConfig);
    }

    /**
     * The feature set comes from the current silo ID. If there is none, every license check below
     * is skipped. The checks run in a fixed order, so the first disabled feature decides the error
     * code.
     */
    public void validateFeatureSupport(ReportConfig reportConfig) throws ReportServiceException {
        SiloID siloId = m_siloIDProvider.getID();
        IFeatureSet siloFeatureSet = m_featureSetProvider.getSiloFeatureSet(siloId);

        if (siloFeatureSet == null) {
            // Can't check for support or determine default state, so... don't validate.
            return;
        }

        ReportLicenseChecker checker = new ReportLicenseChecker(siloFeatureSet);

        if (! (checker.checkDistribution(reportConfig))) {
            throw new ReportServiceException("The product is not enabled for report distribution.",
                    ReportServiceException.ErrorCode.DISTRIBUTION_SUPPORT);
        }

        if (! (checker.checkSMTPRelay(reportConfig))) {
            throw new ReportServiceException("The product in not enabled for custom SMTP support.",
                    ReportServiceException.ErrorCode.CUSTOM_SMTP);
        }

        if (! (checker.checkValidatedVulneFilter(reportConfig))) {
            throw new ReportServiceException("The product in not enabled for validated vuln filter support.",
                    ReportServiceException.ErrorCode.VALIDATED_VULN_FILTER);
        }

        if (! (checker.isReportLicensed(reportConfig))) {
            // The format description is passed both in the message and as an argument of the
            // exception.
            String formatName = reportConfig.getExporterConfig().getFormat().getDescription();
            throw new ReportServiceException("The product is not enabled for the format " + formatName,
                    ReportServiceException.ErrorCode.REPORT_FORMAT, formatName);
        }
    }

    /**
     * Checks if the report settings for distributing reports only includes valid email addresses.
     */
    protected void checkDistributionSettings(final ReportConfig config) throws ReportServiceException {
        // check that if reports requires distribution that the sender email addresses are valid
        if (config.distributeReport()) {
            // check email address of owner
            if (config.distributeToOwner()) {
                // The owner email is checked only when the report is distributed to the owner.
                if ((config.getOwnerEmail() == null) || !isValidEmail(config.getOwnerEmail())) {
                    throw new ReportServiceException("The owner for report " + config.getName() +
                            " does not have a valid email",
                                                       ReportServiceException.ErrorCode.OWNER_EMAIL);
                }
            }

            // check email addresses of reciepients
            if (config.distributeToAdditionalUsers()) {
                // An empty recipient list passes, and a null entry fails through isValidEmail.
                // Recipient failures use SENDER_EMAIL.
                for (String recipient : config.getRecipients()) {
                    if (!isValidEmail(recipient)) {
                        throw new ReportServiceException("The email address " + recipient +
                            " is invalid", ReportServiceException.ErrorCode.SENDER_EMAIL);
                    }
                }
            }
        }
    }

    /**
     * Checks that the owner is either the request user or the request user is a global
     * administrator.
     *
     * @param owner The owner id to be checked
     */
    protected void checkOwner(int owner) throws ReportServiceException {
        // A global administrator may act on a report owned by anyone. Any other user may act only
        // on reports they own.
        int requestUserID = m_requestUserProvider.getUser().getUserID();

        if (owner != requestUserID) {
            // The requesting user is not the owner of the object.
            // Check that the user is a global administrator
            if (!m_userPrivilegeRepository.hasPrivilege(requestUserID,
                                                Privilege.GLOBAL_ALL_PRIVILEGE,
                                                PrivilegeScope.GLOBAL, 0)) {
                throw new ReportServiceException("The request can only be executed by the owner of the report.",
                                                   ReportServiceException.ErrorCode.REQUIRES_OWNER);
            }
        }
    }

    /**
     * Ensures that the report configuration exists in the repository.
     */
    protected void checkConfigExists(ReportConfig reportConfig) throws ReportServiceException {

        // A null lookup result for the config's ID counts as missing.
        if (m_reportRepository.getReportConfig(reportConfig.getID()) == null) {
            throw new ReportServiceException("Report config " + reportConfig.getName() +
                    " cannot be found.", ReportServiceException.ErrorCode.CONFIG_MISSING, reportConfig.getName());
        }
    }

    /**
     * Checks that the report is unique. This only applies when updating a report
     * or adding a new one.
     */
    protected void checkReportNameIsUnique(ReportConfig reportConfig) throws ReportServiceException {
        // The name lookup returns the ID of whichever config already holds this name, or null. A
        // new config fails on any hit. An existing config fails only when the hit is a different
        // config. For example, updating config 7 while keeping its own name passes, but taking the
        // name held by config 9 fails.
        ReportConfigID id = m_reportRepository.getReportConfigID(reportConfig.getName());
        boolean isNewObject = reportConfig.hasNewReportConfigID();

        // check if the report is unique when adding a new report configuration
        if (isNewObject && (id != null)) {
            throw new ReportServiceException("The report " + reportConfig.getName() + " is already in use.",
                                               ReportServiceException.ErrorCode.REPORT_NAME_IN_USE, reportConfig.getName());
        }

        // check that the report name is not used by another report when updating an existing report
        if (!isNewObject && (id != null) && (id.getConfigID() != reportConfig.getID().getConfigID())) {
            throw new ReportServiceException("The report " + reportConfig.getName() + " is already in use.",
                                               ReportServiceException.ErrorCode.REPORT_NAME_IN_USE, reportConfig.getName());
        }
    }

    /**
     * Checks that the exporter format is allowed to be executed by the owner.
     */
    protected void checkRestrictedReportPrivilege(ReportConfig config) throws ReportServiceException {
        // check if a restricted report is being executed
        if (config.getExporterConfig().getFormat().getTemplateType() != ReportFormat.ReportFormatTemplateType.NOT_TEMPLATED) {
            // owner is not allowed to view restricted reports
            if (!m_userPrivilegeRepository.hasPrivilege(config.getOwner(),
                                                Privilege.GLOBAL_RESTRICTED_REPORTS,
                                                PrivilegeScope.GLOBAL, 0)) {
                if (hasRestrictedReportSections(config)) {
                    throw new ReportServiceException("The report configuration contains a section that is not" +
                    " accessable for the owner.",
                        ReportServiceException.ErrorCode.ACCESS_SECTION);
                }
            }
        }
    }

    /**
     * Checks that the owner of the report is allowed to store it on the server.
     */
    protected void checkStoreOnServer(ReportConfig config) throws ReportServiceException {
        // This uses the feature set from getFeatureSet() rather than the silo feature set, and the
        // result is passed on without a null check.
        IFeatureSet siloFeatures = m_featureSetProvider.getFeatureSet();

        if (!(new ReportLicenseChecker(siloFeatures).checkStoreOnServer(config))) {
            throw new ReportServiceException("The product is not enabled to allow report storage.",
                    ReportServiceException.ErrorCode.STORE_MULTITENANT);

        }
    }

    /**
     * Checks that the request user has permission to add users to the report config
     */
    protected void checkReportUserPrivilege(ReportConfig config) throws ReportServiceException {
        // This runs only when the config lists users, and it tests the request user rather than
        // the owner.
        if (!config.getUsers().isEmpty()) {
            int requestUserID = m_requestUserProvider.getUser().getUserID();

            if (!m_userPrivilegeRepository.hasPrivilege(requestUserID,
                                                Privilege.GLOBAL_ADD_USERS_TO_REPORT,
                                                PrivilegeScope.GLOBAL, 0)) {
                throw new ReportServiceException("The user cannot add users to a report",
                        ReportServiceException.ErrorCode.ADD_USER);
            }
        }
    }

    /**
     * Checks that the risk trend properties are valid
     */
    protected void checkRiskTrendProperties(ReportConfig config) throws ReportServiceException {
        // The properties are read unconditionally but used only when the config has a risk trend
        // section.
        RiskTrendProperties riskTrendProperties = config.getRiskTrendProperties();
        if (config.hasRiskTrendSection()) {
            // check that a site is selected
            boolean siteSelected = !config.getSites().isEmpty();
            if (riskTrendProperties.getShowHighestRiskSites() && !siteSelected) {
                throw new ReportServiceException("No sites selected for risk trend.",
                        ReportServiceException.ErrorCode.TREND_SITE_SELECT);
            }
            // check that an asset group is selected
            boolean assetGroupSelected = !config.getAssetGroups().isEmpty();

            if (riskTrendProperties.getShowHighestRiskAssetGroup() && !assetGroupSelected) {
                throw new ReportServiceException("No asset groups selected for risk trend.",
                        ReportServiceException.ErrorCode.TREND_ASSETGROUP_SELECT);
            }
            // check that a tag is selected
            boolean tagSelected = !config.getTags().isEmpty();

            if (riskTrendProperties.getShowHighestRiskTag() && !tagSelected) {
                throw new ReportServiceException("No tags selected for risk trend.",
                        ReportServiceException.ErrorCode.TREND_TAG_SELECT);
            }

            // CUSTOM_RANGE needs both a start and an end date. CUSTOM_START_DATE needs only a
            // start date.
            RiskTrendProperties.DateRangeOption dateRangeOption= riskTrendProperties.getDateRangeOption();
            // check that the start and end dates are set if using a custom range
            if ((dateRangeOption == RiskTrendProperties.DateRangeOption.CUSTOM_RANGE) ||
                (RiskTrendProperties.DateRangeOption.CUSTOM_START_DATE == dateRangeOption)) {
                // check that a start date is selected
                Date startDate = riskTrendProperties.getStartDate();

                if (startDate == null) {
                    throw new ReportServiceException("No start date selected.",
                            ReportServiceException.ErrorCode.TREND_STARTDATE);
                }

                // check that the start date is not before the earliest
                // recorded fingerprint
                Date minDate = m_reportRepository.getMinimumAssetHistoryDate();

                // With no asset history, the earliest allowed date is midnight today in the
                // default time zone. A custom start date of yesterday is then rejected, and a
                // start date of today at 00:00 passes.
                if (minDate == null) {
                    Calendar cal = Calendar.getInstance();

                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    minDate = cal.getTime();
                }

                // Uses after(), so a start date equal to minDate is accepted.
                if(minDate.after(startDate)) {
                    throw new ReportServiceException("The start date of the trend precedes the earliest date for a report's asset.",
                            ReportServiceException.ErrorCode.RISK_PRECEDE_HISTORY, minDate.toString());
                }

                if (dateRangeOption == RiskTrendProperties.DateRangeOption.CUSTOM_RANGE) {
                    // check that an end date is selected
                    Date endDate = riskTrendProperties.getEndDate();

                    if (endDate == null) {
                        throw new ReportServiceException("No end date selected.",
                                ReportServiceException.ErrorCode.TREND_ENDDATE);
                    }
                    // check the start date is before the end date
                    if (startDate.after(endDate)) {
                        throw new ReportServiceException("Start date comes after the end date.",
                                ReportServiceException.ErrorCode.TREND_START_AFTEREND);
                    }

                    // check that the end date is not before the earliest
                    // recorded fingerprint
                    if(minDate.after(endDate)) {
                        throw new ReportServiceException("The date of the trend precedes the earliest date for a report's asset.",
                                ReportServiceException.ErrorCode.RISK_PRECEDE_HISTORY, minDate.toString());
                    }
                }
            }
        }
    }

    /**
     * Checks that the owner of the report has permission to perform the actions defined
     * by the report config. The filter content isn't checked.
     */
    protected void checkOwnerContentAccess(ReportConfig reportConfig) throws ReportServiceException {
        // An owner with all privileges skips every scope check. Otherwise assets, sites, asset
        // groups and scans are checked in that order, and the first kind with a disallowed entry
        // throws.
        int owner = reportConfig.getOwner();
        boolean hasAllPrivileges = m_userPrivilegeRepository.hasPrivilege(owner,
                                                                  Privilege.GLOBAL_ALL_PRIVILEGE,
                                                                  PrivilegeScope.GLOBAL, 0);

        if (hasAllPrivileges) {
            // no format restrictions for the owner
            return;
        }

        // validate access to asset scope defined by the config
        Collection disallowedAssetIDsForUser = m_userPrivilegeRepository.getDissallowedAssetsForUser(owner,
                                                                                          reportConfig.getAssets());

        if (!disallowedAssetIDsForUser.isEmpty()) {
            // summarize illegal assets and return it
            Collection<Asset> illegalAssets = m_assetRepository.getAssets(disallowedAssetIDsForUser);
            Set<String> illegalAssetIPs = new HashSet<String>(disallowedAssetIDsForUser.size());

            for (Asset asset : illegalAssets) {
                illegalAssetIPs.add(asset.getAssetIP());
            }

            // If none of the disallowed IDs resolve to assets, the generic code is used without a
            // detail list. Asset IPs are kept in a set, so duplicates collapse and the listed
            // order is not fixed.
            if (illegalAssetIPs.isEmpty()) {
                throw new ReportServiceException("The owner of the report cannot view the assets.",
                        ReportServiceException.ErrorCode.ACCESS_ASSETS);
            }
            else {
                throw new ReportServiceException("The owner of the report cannot view the assets.",
                        ReportServiceException.ErrorCode.ACCESS_ASSETS_IDS, Arrays.toString(illegalAssetIPs.toArray()));
            }
        }

        // validate access to sites defined by the config
        Collection disallowedSiteIDsForUser = m_userPrivilegeRepository.getDissallowedSitesForUser(owner,
                                                                                         reportConfig.getSites());

        if (!disallowedSiteIDsForUser.isEmpty()) {
            // summarize illegal sites and return it
            Collection<Site> illegalSites = m_siteRepository.getSites(disallowedSiteIDsForUser);
            // Site names are collected in a list, so two sites with the same name both appear.
            List<String> illegalSiteNames = new ArrayList<String>(disallowedSiteIDsForUser.size());

            for (Site site : illegalSites) {
                illegalSiteNames.add(site.getName());
            }

            if (illegalSiteNames.isEmpty()) {
                throw new ReportServiceException("The owner of the report cannot view the sites.",
                                                   ReportServiceException.ErrorCode.ACCESS_SITES);
            } else {
                throw new ReportServiceException("The owner of the report cannot view the sites.",
                        ReportServiceException.ErrorCode.ACCESS_SITES_IDS, Arrays.toString(illegalSiteNames.toArray()));
            }
        }

        // validate access to asset groups defined by the config
        Collection disallowedAssetGroupIDsForUser = m_userPrivilegeRepository.getDissallowedAssetGroupsForUser(owner,
                                                                                                 reportConfig.getAssetGroups());

        if (!disallowedAssetGroupIDsForUser.isEmpty()) {
            // summarize illegal asset groups and return it
            Collection<AssetGroup> illegalAssetGroups = m_assetGroupRepository.getAssetGroups(disallowedAssetGroupIDsForUser);
            List<String> illegalAssetGroupNames = new ArrayList<String>(disallowedAssetGroupIDsForUser.size());

            for (AssetGroup assetGroup : illegalAssetGroups) {
                illegalAssetGroupNames.add(assetGroup.getGroupName());
            }

            if (illegalAssetGroupNames.isEmpty()) {
                throw new ReportServiceException("The owner of the report cannot view the asset groups.",
                        ReportServiceException.ErrorCode.ACCESS_ASSETGROUPS);
            }
            else {
                throw new ReportServiceException("The owner of the report cannot view the asset groups.",
                        ReportServiceException.ErrorCode.ACCESS_ASSETGROUPS_IDS, Arrays.toString(illegalAssetGroupNames.toArray()));
            }
        }

        // validate access to scans defined by the config
        Collection<ScanID> disallowedScanIDsForUser = m_userPrivilegeRepository.getDissallowedScansForUser(owner,
                                                                                        reportConfig.getScans());

        // The disallowed scan IDs go into the error only when the request user holds
        // GLOBAL_ADD_USERS_TO_REPORT. Everyone else gets the generic code without the IDs.
        if (!disallowedScanIDsForUser.isEmpty()) {
            // summarize illegal scans and return it
            if (m_userPrivilegeRepository.hasPrivilege(m_requestUserProvider.getUser().getUserID(),
                                               Privilege.GLOBAL_ADD_USERS_TO_REPORT,
                                               PrivilegeScope.GLOBAL, 0)) {
                List<String> illegalScans = new ArrayList<String>(disallowedScanIDsForUser.size() );
                for (ScanID scanId: disallowedScanIDsForUser) {
                    // Scan IDs are listed as decimal strings.
                    illegalScans.add(((Long) scanId.getID()).toString());
                }

                throw new ReportServiceException("The owner of the report cannot view the scans.",
                        ReportServiceException.ErrorCode.ACCESS_SCANS_IDS, Arrays.toString(illegalScans.toArray()));
            } else {
                throw new ReportServiceException("The owner of the report cannot view the scans.",
                        ReportServiceException.ErrorCode.ACCESS_SCANS);

            }
        }
    }

    /**
     * Verifies that the report format is supported.
     */
    protected void checkReportFormatTemplateCompatability(ReportConfig reportConfig) throws ReportServiceException {
        ReportFormat format = reportConfig.getExporterConfig().getFormat();

        // If the report is templated, check that the template supports the format type
        if (format.getTemplateType() != ReportFormat.ReportFormatTemplateType.NOT_TEMPLATED) {
            // Get the formats supported by the template
            ReportFormat[] supportedFormats = reportConfig.getTemplate().getType().getSupportedFormats();
            boolean isMatch = false;

            for (ReportFormat supportedFormat : supportedFormats) {
                if (format == supportedFormat) {
                    isMatch = true;
                    break;
                }
            }

            if (!isMatch) {
                throw new ReportServiceException("The " + format.getDescription() +
                                                   " report format is not supported.",
                                                   ReportServiceException.ErrorCode.REPORT_FORMAT, format.getDescription());
            }
        }
    }

    /**
     * Verifies that no restricted report formats are being used.
     */
    protected void checkIfContainsRestrictedReportFormat(ReportConfig reportConfig)
            throws ReportServiceException {
        // The config is refused if it contains any format from the repository's restricted list.
        Collection<ReportFormat> restrictedFormats = m_reportRepository.getRestrictedReportFormats();

        if (reportConfig.containsFormat(restrictedFormats)) {
            throw new ReportServiceException("The report config " + reportConfig.getName() + " contains a restricted report format.",
                                               ReportServiceException.ErrorCode.RESTRICTED_FORMAT);
        }
    }

    /**
     * Verifies that a template with RTF-restricted sections is only exported as RTF.
     */
    protected void checkReportFormatIsCompatibleWithTemplateSections(ReportConfig reportConfig)
            throws ReportServiceException {
        // A template with an RTF-restricted section can only be exported as RTF. Any other format
        // is refused with PCI_FORMAT.
        if (reportConfig.getExporterConfig().getFormat() != ReportFormat.RTF) {
            if (reportConfig.getTemplate().containsRTFRestrictedSection()) {
                throw new ReportServiceException("The template " + reportConfig.getTemplate().getID() +
                                                   " must be RTF.",
                                                   ReportServiceException.ErrorCode.PCI_FORMAT);
            }
        }
    }

    /**
     * Checks that the owner is not on the access list and that all the user ids refer to
     * a valid user type.
     *
     * @param reportConfig The report config to be checked
     */
    protected void checkReportUsers(ReportConfig reportConfig) throws ReportServiceException {
        // check if owner is on list of ticket, assignee users
        int owner = reportConfig.getOwner();

        // The owner may never appear on the access list, whatever privileges the owner holds.
        if (reportConfig.getUsers().contains(owner)) {
            throw new ReportServiceException("The owner " + owner + " cannot be assigned to the access list.",
                                               ReportServiceException.ErrorCode.ACCESS_LIST_OWNER, Integer.toString(owner));
        }

        // The first failing user throws. The super user check comes first, so a super user who
        // also holds the ticket assignee privilege still gets ACCESS_LIST_SUPER_USER.
        // getReportOwner is used only to fetch a display name for the message.
        for (int userID : reportConfig.getUsers()) {
            // check if the user is a superuser
            if (m_userPrivilegeRepository.isSuperUser(userID)) {
                User user = m_reportRepository.getReportOwner(userID);
                throw new ReportServiceException("The super user " + user.getFullName() +
                                                   " cannot be assigned to the access list.",
                                                   ReportServiceException.ErrorCode.ACCESS_LIST_SUPER_USER, user.getFullName());
            }

            // check that the userID refers to a ticket assignee
            if (!m_userPrivilegeRepository.hasPrivilege(userID,
                                                Privilege.GLOBAL_TICKET_ASSIGNEE,
                                                PrivilegeScope.GLOBAL, 0)) {
                User user = m_reportRepository.getReportOwner(userID);
                throw new ReportServiceException("The user " + user.getFullName() +
                                                   " cannot be assigned to the access list.",
                                                   ReportServiceException.ErrorCode.ACCESS_LIST_USER, user.getFullName());
            }
        }
    }

    /**
     * Checks that the filter for the report config is valid.
     *
     * @param config     the report config
     * @throws ReportServiceException     if an error occured
     */
    protected void checkReportFilter(ReportConfig config) throws ReportServiceException {
        ReportFormat reportFormat = config.getExporterConfig().getFormat();
        Map<String, List<String>> filters = config.getFilters();

        // The vuln status and validated vuln filters are allowed only for Jasper templates or the
        // RAW_XML, RAW_XML2, CSV and SQL formats. Any other combination is refused.
        if (filters.containsKey("vuln-status") || filters.containsKey("validated-vulns-only")) {
            if (config.getTemplate().getType() != ReportTemplateType.JASPER &&
                !ReportFormat.RAW_XML.equals(reportFormat) &&
                !ReportFormat.RAW_XML2.equals(reportFormat) &&
                !ReportFormat.CSV.equals(reportFormat) &&
                !ReportFormat.SQL.equals(reportFormat)) {
                throw new ReportServiceException(
                        "Can only use vuln status or validated vuln filters for csv, xml or jasper reports.",
                        ReportServiceException.ErrorCode.VULNSTATUS_FILTER);
            }
        }

        // If we are exporting to SQL then enforce certain filters are applied
        if (ReportFormat.SQL.equals(reportFormat)) {
            ReportingDataModelVersion rdmVer = null;

            // Check the version filter is present, once and valid
            if (!filters.containsKey("version")) {
                throw new ReportServiceException(
                    "The version filter must be supplied for the SQL report format.",
                    ReportServiceException.ErrorCode.SQL_FORMAT_FILTERS);
            }
            List<String> versions = filters.get("version");
            // A present key with an empty list also fails here, because exactly one value is
            // required.
            if (versions.size() != 1) {
                throw new ReportServiceException(
                    "The version filter may only be supplied once for the SQL report format.",
                    ReportServiceException.ErrorCode.SQL_FORMAT_FILTERS);
            }
            String version = versions.get(0);
            // Both versions below V1_1_0 and strings that fromString rejects with
            // IllegalArgumentException end in the same message and code. rdmVer is set here and is
            // needed later to validate the query.
            try {
                rdmVer = ReportingDataModelVersion.fromString(version);
                if (rdmVer.compareTo(ReportingDataModelVersion.V1_1_0) < 0) {
                    throw new ReportServiceException(
                        "The version filter version " + version + " is not supported by the SQL report format.",
                        ReportServiceException.ErrorCode.SQL_FORMAT_FILTERS);
                }
            } catch (IllegalArgumentException e) {
                throw new ReportServiceException(
                    "The version filter version " + version + " is not supported by the SQL report format.",
                    ReportServiceException.ErrorCode.SQL_FORMAT_FILTERS);
            }

            // Check the query filter is present, once
            if (!filters.containsKey("query")) {
                throw new ReportServiceException(
                    "The query filter must be supplied for the SQL report format.",
                    ReportServiceException.ErrorCode.SQL_FORMAT_FILTERS);
            }
            List<String> queries = filters.get("query");
            // An empty query list fails here too. The query is then checked by the cheap syntactic
            // validator before it is tried against the data model.
            if (queries.size() != 1) {
                throw new ReportServiceException(
                    "The query filter may only be supplied once for the SQL report format.",
                    ReportServiceException.ErrorCode.SQL_FORMAT_FILTERS);
            }
            String query = queries.get(0);

            // Check the query filter contains at least one select statement
            ReportingDataModelQueryValidator queryValidator = new ReportingDataModelQueryValidator(query);
            if (!queryValidator.isValid()) {
                throw new ReportServiceException(
                    "The query filter supplied is invalid.",
                    ReportServiceException.ErrorCode.SQL_FORMAT_FILTERS);
            }

            // Check the query filter behaves in the target version
            try {
                // The query is validated against the version parsed above, so the version checks
                // must stay ahead of this block.
                SQLReportExporter sqlre = new SQLReportExporter();
                sqlre.validate(query, rdmVer);
            } catch (ReportException re) {
                Exception cause;
                // A translated Postgres cause keeps its own message for the user. Any other
                // failure is wrapped so it still yields a message, and the original exception is
                // kept as the cause.
                if (re.getCause() instanceof PostgresTranslatedException) {
                    cause = (PostgresTranslatedException) re.getCause();
                } else {
                    cause = new SQLReportInvalidQueryException(re);
                }

                throw new ReportServiceException(
                    "The query filter supplied is invalid:\n" + cause.getMessage(),
                    ReportServiceException.ErrorCode.SQL_FORMAT_FILTERS, re);
            }
        }
    }

    /**
     * Checks to see if the specified language is available for use in the system
     *
     * @param reportConfig
     * @throws com.belbeno.nexpose.report.service.ReportServiceException
     */
    protected void checkReportLanguage(ReportConfig reportConfig)
        throws ReportServiceException {
        Locale language = reportConfig.getLanguage();

        // A missing language and an unsupported one share the LANGUAGE_UNAVAILABLE code.
        if (language == null) {
            throw new ReportServiceException("No language was supplied.",
                                             ReportServiceException.ErrorCode.LANGUAGE_UNAVAILABLE);
        }

        if (!m_localizationService.localeSupported(language)) {
            // The language is shown through its display name in the default locale. Single quotes
            // in this pattern would be treated as MessageFormat quoting.
            throw new ReportServiceException(MessageFormat.format("The specified language \"{0}\" is not valid.", language.getDisplayName()),
                                             ReportServiceException.ErrorCode.LANGUAGE_UNAVAILABLE);
        }
    }

    /**
     * Checks if the report config has sections which are currently not accessible to the user.
     *
     * @param config Report config
     * @return True if there is a restricted section. False otherwise.
     */
    protected boolean hasRestrictedReportSections(ReportConfig config) {
        // Get the restricted sections
        List<String> restrictedSectionNames = m_reportTemplateRepository.getRestrictedReportSections();

        // Use the report config data to get the sections

        Iterator<ReportSectionConfig> itor = config.getTemplate().getReportSections();

        // Sections are matched by name, and the first restricted one found ends the scan.
        while (itor.hasNext()) {
            ReportSectionConfig sectionConfig = itor.next();

            if (restrictedSectionNames.contains(sectionConfig.getName())) {
                return true;
            }
        }

        return false;
    }

    protected void setFeatureSetProvider(final FeatureSetProvider featureSetProvider) {
        if (featureSetProvider == null) {
            throw new IllegalArgumentException("The feature set provider parameter cannot be null");
        }

        m_featureSetProvider = featureSetProvider;
    }

    /**
     * Checks if given email is valid
     * @param email String
     * @return boolean
     */
    private boolean isValidEmail(final String email) {
        // A null or empty address is refused before matching.
        if (email == null || email.isEmpty()) {
            return false;
        }

        Matcher m = EMAIL_PATTERN.matcher(email);

        return m.matches();
    }
}
