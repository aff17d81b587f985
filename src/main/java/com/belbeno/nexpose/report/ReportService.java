package com.belbeno.nexpose.report;

import com.belbeno.assessment.policy.PolicyManager;
import com.belbeno.contracts.Contracts;
import com.belbeno.db.postgres.PostgresTranslatedException;
import com.belbeno.editions.IFeatureSet;
import com.belbeno.io.IOTools;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.dao.PolicySurrogateID;
import com.belbeno.nex.domain.privilege.UserPrivilegeRepository;
import com.belbeno.nex.nsc.report.ReportID;
import com.belbeno.nex.nsc.report.ReportTemplateID;
import com.belbeno.nex.system.db.schema.rdm.ReportingDataModelVersion;
import com.belbeno.nex.system.paging.Page;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.PrivilegeScope;
import com.belbeno.nex.system.rbac.privilege.aop.RequiresPrivilege;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.admin.GlobalDistribution;
import com.belbeno.nexpose.admin.GlobalDistributionID;
import com.belbeno.nexpose.editions.FeatureSetProvider;
import com.belbeno.nexpose.policy.PolicyRepository;
import com.belbeno.nexpose.report.custom.ReportingDataModelQueryValidator;
import com.belbeno.nexpose.report.exporters.sql.SQLReportExporter;
import com.belbeno.nexpose.report.exporters.sql.SQLReportInvalidQueryException;
import com.belbeno.nexpose.report.service.ReportLicenseChecker;
import com.belbeno.nexpose.report.service.ReportServiceException;
import com.belbeno.nexpose.report.service.ReportTemplateServiceException;
import com.belbeno.nexpose.report.validator.ReportConfigValidator;
import com.belbeno.nexpose.sql.ResultSetSummary;
import com.belbeno.scheduler.IJob;
import com.belbeno.scheduler.ISchedulerProvider;
import com.belbeno.scheduler.Scheduler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ReportService {

  /**
   * Preview queries return at most this many rows.
   */
  private static final int MAX_PREVIEW_ROWS = 10;
  private ReportFeatureService m_reportFeatureService;
  private ReportGenerator m_reportGenerator;
  private ReportConfigValidator m_reportConfigValidator;

  private ReportRepository m_reportRepository;
  private PolicyRepository m_policyRepository;
  private UserPrivilegeRepository m_userPrivilegeRepository;
  private IReportTemplateService m_reportTemplateService;
  private ISiloIDProvider m_siloIDProvider;
  private IRequestUserProvider m_requestUserProvider;
  private ISchedulerProvider m_schedulerProvider;
  private File m_reportRootDirectory;
  private ExecutorService m_taskExecutor;
  /**
   * The default provider can be replaced through the protected setter.
   */
  private FeatureSetProvider m_featureSetProvider = new FeatureSetProvider();

  public void setReportRepository(ReportRepository reportRepository) {
    m_reportRepository = Contracts.nonNullValue(reportRepository, "report repository");
  }

  public void setReportTemplateService(IReportTemplateService templateService) {
    m_reportTemplateService = Contracts.nonNullValue(templateService, "report template service");
  }

  public void setSiloIDProvider(ISiloIDProvider siloIDProvider) {
    m_siloIDProvider = Contracts.nonNullValue(siloIDProvider, "silo ID provider");
  }

  public void setRequestUserProvider(IRequestUserProvider requestUserProvider) {
    m_requestUserProvider =
        Contracts.nonNullValue(requestUserProvider, "request user provider");
  }

  public void setSchedulerProvider(ISchedulerProvider schedulerProvider) {
    m_schedulerProvider = Contracts.nonNullValue(schedulerProvider, "scheduler provider");
  }

  public void setReportConfigValidator(ReportConfigValidator reportConfigValidator) {
    m_reportConfigValidator =
        Contracts.nonNullValue(reportConfigValidator, "report config validator");
  }

  public void setReportGenerator(ReportGenerator reportGenerator) {
    m_reportGenerator = Contracts.nonNullValue(reportGenerator, "report generator");
  }

  public void setReportFeatureService(ReportFeatureService reportFeatureService) {
    this.m_reportFeatureService = reportFeatureService;
  }

  public void setReportRootDirectory(File reportRootDirectory) {
    m_reportRootDirectory = Contracts.nonNullValue(reportRootDirectory, "report root directory");
  }

  public void setTaskExecutor(ExecutorService taskExecutor) {
    m_taskExecutor = Contracts.nonNullValue(taskExecutor, "task executor");
  }

  public void setUserPrivilegeRepository(UserPrivilegeRepository userPrivilegeRepository) {
    this.m_userPrivilegeRepository =
        Contracts.nonNullValue(userPrivilegeRepository, "user privilege repository");
  }

  public void setPolicyRepository(PolicyRepository policyRepository) {
    m_policyRepository = Contracts.nonNullValue(policyRepository, "policy repository");
  }

  /**
   * Obtain the report output information for a given report.
   *
   * @param reportID The report ID.
   * @throws ReportServiceException Thrown if there is an error in retrieving the report output
   *     information.
   */
  public ReportOutputInfo getReportOutputInformation(ReportID reportID)
      throws ReportServiceException {
    ReportOutputInfo reportOuputInfo = m_reportRepository.getReportOutputInfomation(reportID);
    // View access is checked against the output's config only after the output info has been
    // loaded.
    m_reportConfigValidator.validateViewAccess(reportOuputInfo.getConfigID());
    return reportOuputInfo;
  }

  /**
   * Create a new report configuration.
   *
   * @param reportConfig The report configuration to create.
   * @return The ID of the new report configuration.
   * @throws ReportServiceException Thrown if there is a problem creating the new report.
   * @throws IllegalArgumentException Thrown if one of the following is true. The report
   *     configuration is {@code null}. The report template is {@code null}. The report
   *     configuration already has an ID.
   */
  @Transactional(rollbackFor = ReportServiceException.class)
  @RequiresPrivilege(Privilege.GLOBAL_MANAGE_REPORTS)
  public ReportConfigID createReportConfig(ReportConfig reportConfig)
      throws ReportServiceException {
    if (reportConfig == null) {
      throw new IllegalArgumentException("The report configuration must not be null");
    }
    if (reportConfig.getTemplate() == null) {
      throw new IllegalArgumentException("Report template must not be null");
    }
    // Creation requires a config that has not been saved yet. Update, below, requires the
    // opposite.
    if (!reportConfig.hasNewReportConfigID()) {
      throw new IllegalArgumentException("The report configuration must not have an existing ID");
    }

    // fulfill report creation requirements
    assignReportTemplate(reportConfig);
    // The template is resolved before the owner is set and before validation, so the validator
    // sees the full template and the owner details.
    updateOwner(reportConfig);
    m_reportConfigValidator.validate(reportConfig);

    // create report and schedule report for generation
    ReportConfigID id = null;
    // A missing site, group or other scope element shows up as an integrity violation on insert.
    // It is reported as a SCOPE_FILTERS error.
    try {
      id = m_reportRepository.createReportConfig(reportConfig);
    } catch (DataIntegrityViolationException e) {
      throw new ReportServiceException(
          "An element selected as the scope of the report does not exist.",
          ReportServiceException.ErrorCode.SCOPE_FILTERS,
          e);
    }

    // A scheduling failure throws ReportServiceException, which rolls back the just-created config
    // under rollbackFor. A null ID or a missing schedule skips scheduling.
    if (id != null && reportConfig.getSchedule() != null) {
      addReportConfigToScheduler(reportConfig);
    }

    return id;
  }

  /**
   * Update an existing report configuration.
   *
   * @param reportConfig The new report configuration.
   * @throws ReportServiceException Thrown if there is a problem updating the report.
   * @throws IllegalArgumentException Thrown if the given report configuration parameter is {@code
   *     null} or has no existing ID.
   * @throws IllegalStateException Thrown if the report template does not exist in the report
   *     configuration.
   */
  @Transactional(rollbackFor = ReportServiceException.class)
  @RequiresPrivilege(Privilege.GLOBAL_MANAGE_REPORTS)
  public void updateReportConfig(ReportConfig reportConfig) throws ReportServiceException {
    if (reportConfig == null) {
      throw new IllegalArgumentException("The report configuration must not be null");
    }
    if (reportConfig.hasNewReportConfigID()) {
      throw new IllegalArgumentException("The report configuration must have an existing ID");
    }
    if (reportConfig.getTemplate() == null) {
      throw new IllegalStateException("Report template must not be null");
    }

    // fulfill report update requirements
    assignReportTemplate(reportConfig);
    updateOwner(reportConfig);
    m_reportConfigValidator.validate(reportConfig);

    // update the report
    m_reportRepository.updateReportConfig(reportConfig);

    // update the scheduled report
    removeScheduledReport(reportConfig.getID());
    // Any existing job is always removed first, so an update never leaves two jobs for one config.
    // A config whose schedule is now null simply ends up unscheduled.
    if (reportConfig.getSchedule() != null) {
      addReportConfigToScheduler(reportConfig);
    }
  }

  /**
   * Remove the report configuration from the underlying repository. This also aborts any reports
   * that are currently generating from this report configuration.
   *
   * @param reportConfigID The ID of the report configuration to remove.
   * @return {@code True} is returned if a report was removed, {@code false} otherwise.
   * @throws ReportServiceException Thrown if there is an error removing the report.
   * @throws IllegalArgumentException Thrown if the given report configuration ID is {@code null}.
   */
  @Transactional(rollbackFor = ReportServiceException.class)
  @RequiresPrivilege(Privilege.GLOBAL_MANAGE_REPORTS)
  public boolean removeReportConfig(final ReportConfigID reportConfigID)
      throws ReportServiceException {
    if (reportConfigID == null) {
      throw new IllegalArgumentException("The report configuration ID must not be null");
    }

    // obtain the report configuration and assure that it exists
    ReportConfig reportConfig = m_reportRepository.getReportConfig(reportConfigID);
    if (reportConfig == null) {
      throw new ReportServiceException(
          "The report config id " + reportConfigID + " cannot be found.",
          ReportServiceException.ErrorCode.CONFIG_MISSING,
          reportConfigID.toString());
    }

    // assure that the user is allowed to remove the report configuration
    m_reportConfigValidator.validateOwner(reportConfig);

    // if any reports are currently generating for the report configuration, abort them
    Set<ReportID> generatingReportIDs = m_reportRepository.getGeneratingReports(reportConfigID);
    for (ReportID generatingReportID : generatingReportIDs) {
      // The repository's set of generating reports is re-checked against the generator, and only
      // reports it still considers running are aborted.
      if (m_reportGenerator.isReportGenerating(generatingReportID)) {
        m_reportGenerator.abortReportGeneration(
            generatingReportID, "Aborting report generation due to report configuration deletion.");
      }
    }

    // remove the report configuration and unschedule it
    m_reportRepository.removeReportConfig(reportConfigID);
    // The config is removed from the repository before it is unscheduled. Both happen inside the
    // transaction, before the files are deleted.
    removeScheduledReport(reportConfigID);

    // asynchronously delete the report configuration contents
    m_taskExecutor.execute(
        new Runnable() {

          // Output files are deleted on the executor thread after this method returns. A failure
          // there does not change the returned value, which is always true; errors surface only as
          // exceptions.
          public void run() {
            File reportOutputDir =
                ReportCreationContext.getReportOutputDir(m_reportRootDirectory, reportConfigID);
            if (reportOutputDir != null && reportOutputDir.exists()) {
              IOTools.rmdir(reportOutputDir);
            }
          }
        });

    return true;
  }

  /**
   * Obtain the report configuration summaries associated with the current user. The results are
   * paged according to the given page criteria parameter.
   *
   * @param pageCriteria The criteria specifying how the returned records should be paged.
   * @param queryText Text used to filter the results.
   * @return The list of found report configurations.
   * @throws ReportServiceException Thrown if there is an error retrieving the report config
   *     summaries.
   */
  public Page<ReportConfigSummary> getReportConfigSummaries(
      final PageCriteria pageCriteria, String queryText) throws ReportServiceException {

    Objects.requireNonNull(pageCriteria, "The page criteria parameter cannot be null");
    // An empty query string is normalized to null, so the repository sees a single "no filter"
    // value.
    final String text = (queryText == null || queryText.isEmpty()) ? null : queryText;

    Page<ReportConfigSummary> reportConfigSummaryPage =
        m_reportRepository.getReportConfigSummaries(pageCriteria, text);
    String edition = m_featureSetProvider.getFeatureSet().getEdition();
    // Only the Community edition gets the per-config license filtering. Other editions return the
    // repository page unchanged.
    if (!edition.equals("Community")) {
      return reportConfigSummaryPage;
    } else {
      reportConfigSummaryPage.setRecords(
          getLicensedReportConfigs(reportConfigSummaryPage.getRecords()));
      return reportConfigSummaryPage;
    }
  }

  /**
   * Obtain the report configuration summaries associated with the current user.
   *
   * @return The list of found report configurations.
   * @throws ReportServiceException Thrown if there is an error retrieving the report config
   *     summaries.
   */
  public Collection<ReportConfigSummary> getReportConfigSummaries() throws ReportServiceException {
    Collection<ReportConfigSummary> reportConfigSummaries =
        m_reportRepository.getReportConfigSummaries();
    String edition = m_featureSetProvider.getFeatureSet().getEdition();
    if (!edition.equals("Community")) {
      return reportConfigSummaries;
    } else {
      return getLicensedReportConfigs(reportConfigSummaries);
    }
  }

  /**
   * Sets the licensable flag on each summary in place and returns the same collection.
   * Non-templated formats are always licensable. Otherwise a summary is licensable only if its
   * template is among the licensed templates and that template type's formats include the
   * summary's format. A summary whose template is not licensed stays false.
   */
  private Collection<ReportConfigSummary> getLicensedReportConfigs(
      Collection<ReportConfigSummary> reportConfigs) throws ReportServiceException {
    try {
      // get the unrestricted report formats
      Collection<ReportFormat> unrestrictedFormats =
          this.getReportFormats(ReportFormat.ReportFormatTemplateType.NOT_TEMPLATED);

      // get the licensed report templates
      Collection<ReportTemplate> reportTemplates =
          m_reportTemplateService.getLicensedReportTemplates();

      // create a map of restricted report formats mapped to their template type
      Map<ReportTemplateType, Collection<ReportFormat>> restrictedReportFormatsByTemplateType =
          new HashMap<>(ReportTemplateType.values().length);

      // The per-type format lists are built once, before the loop, because each getReportFormats
      // call re-reads the feature set and the repository's restricted formats. Every enum value
      // gets an entry, so the get on the map below never returns null.
      for (ReportTemplateType reportTemplateType : ReportTemplateType.values()) {
        restrictedReportFormatsByTemplateType.put(
            reportTemplateType, this.getReportFormats(reportTemplateType));
      }

      for (ReportConfigSummary reportConfig : reportConfigs) {
        // non-templated report formats are allowed for every report configuration
        if (unrestrictedFormats.contains(reportConfig.getExporterConfig().getFormat())) {
          reportConfig.setLicensable(true);
          continue;
        }

        boolean canViewRestrictedFormats = false;
        ReportTemplateID reportTemplateID = reportConfig.getReportTemplateID();

        for (ReportTemplate reportTemplate : reportTemplates) {
          if (reportTemplate.getID().equals(reportTemplateID)) {
            ReportTemplateType templateType = reportTemplate.getType();
            canViewRestrictedFormats =
                restrictedReportFormatsByTemplateType
                    .get(templateType)
                    .contains(reportConfig.getExporterConfig().getFormat());
            break;
          }
        }

        reportConfig.setLicensable(canViewRestrictedFormats);
      }
      return reportConfigs;
    } catch (ReportTemplateServiceException e) {
      throw new ReportServiceException(e);
    }
  }

  /**
   * Obtain the report configuration summaries associated with the user with the given ID.
   *
   * @param userID The ID of the user to return the report config summaries for.
   * @return The list of found report configurations.
   * @throws IllegalArgumentException Thrown if the given user ID is non-positive.
   */
  public Collection<ReportConfigSummary> getReportConfigSummaries(int userID) {
    // Zero and negative IDs are rejected before the repository is queried.
    if (userID <= 0) {
      throw new IllegalArgumentException("The owner ID must be positive.");
    }

    return m_reportRepository.getReportConfigSummaries(userID);
  }

  /**
   * Obtain the report summaries for the given report configuration.
   *
   * @param reportConfigID The ID of the report configuration to obtain the report summaries for.
   * @return The list of found report summaries associated with the given report configuration.
   * @throws ReportServiceException Thrown if there is an error retrieving the report summaries.
   * @throws IllegalArgumentException Thrown if the given report configuration ID is {@code null}.
   */
  public Collection<ReportSummary> getReportSummaries(ReportConfigID reportConfigID)
      throws ReportServiceException {
    if (reportConfigID == null) {
      throw new IllegalArgumentException("The report configuration ID must not be null");
    }

    // verify that the current user can view the given report config before retrieving related
    // report summaries
    m_reportConfigValidator.validateViewAccess(reportConfigID);

    return m_reportRepository.getReportSummaries(reportConfigID);
  }

  /**
   * Obtain report configuration associated with the given ID.
   *
   * @param reportConfigID The ID of the report configuration to obtain.
   * @return The found report configuration.
   * @throws ReportServiceException Thrown if there is an error obtaining the given report
   *     configuration or if no configuration is found.
   * @throws IllegalArgumentException Thrown if the given report configuration ID is {@code null}.
   */
  public ReportConfig getReportConfig(ReportConfigID reportConfigID) throws ReportServiceException {
    if (reportConfigID == null) {
      throw new IllegalArgumentException("The report configuration ID must not be null");
    }
    // obtain the report configuration and assure that it exists
    ReportConfig reportConfig = m_reportRepository.getReportConfig(reportConfigID);
    if (reportConfig == null) {
      throw new ReportServiceException(
          "Report config id " + reportConfigID + " cannot be found.",
          ReportServiceException.ErrorCode.CONFIG_MISSING,
          reportConfigID.toString());
    } else {

      // set global smtp indicator
      if (m_reportRepository.getDistributionForReport(reportConfigID) != null) {
        // The flag is set only when a distribution exists, and is true only for the global SMTP
        // distribution. Without a distribution the flag keeps whatever value the repository
        // loaded.
        reportConfig.setGlobalSMTPDistribution(
            m_reportRepository
                .getDistributionForReport(reportConfigID)
                .getID()
                .equals(GlobalDistribution.GLOBAL_SMTP_ID.getID()));
      }
    }
    // assure that the user can view the report configuration given the current feature set
    m_reportConfigValidator.validateFeatureSupport(reportConfig);

    // assure that the user can view the report configuration
    m_reportConfigValidator.validateOwner(reportConfig);

    // if a policy filter exists than it will be replaced with the latest policy id on display
    replacePolicyFilterWithLatestPolicy(reportConfig);

    // The returned config has already passed the feature and owner checks, and its policy filter
    // may differ from what is stored.
    return reportConfig;
  }

  /**
   * Obtain the basic details of the given report configuration ID for the purpose of calendar
   * sharing. This method will return a valid reference to a calendar report.
   *
   * @param reportConfigID The ID of the report configuration to obtain calendar details for.
   * @return The acquired calendar details.
   * @throws ReportServiceException Thrown if there is an error obtaining the report details.
   */
  public CalendarReportDetails getCalendarReportDetails(ReportConfigID reportConfigID)
      throws ReportServiceException {
    // Only existence is checked here; no owner or feature validation is applied before the details
    // are returned.
    Contracts.nonNullValue(reportConfigID, "report configuration ID");

    // obtain the report configuration and assure that it exists
    ReportConfig reportConfig = m_reportRepository.getReportConfig(reportConfigID);
    if (reportConfig == null) {
      throw new ReportServiceException(
          "Report config id " + reportConfigID + " cannot be found.",
          ReportServiceException.ErrorCode.CONFIG_MISSING,
          reportConfigID.toString());
    }

    return new CalendarReportDetails(
        reportConfigID,
        reportConfig.getSites(),
        reportConfig.getSchedule(),
        reportConfig.getName());
  }

  /**
   * Request to generate a report for the current user with the given report configuration.
   *
   * @param reportConfigID The ID of the report configuration used to generate the report.
   * @return The generation task associated with the submitted report generation request.
   * @throws ReportServiceException Thrown if there is an error creating the report.
   * @throws IllegalArgumentException Thrown if the given report configuration ID is {@code null}.
   */
  @Transactional(rollbackFor = ReportServiceException.class)
  @RequiresPrivilege(Privilege.GLOBAL_MANAGE_REPORTS)
  public ReportGenerationTask generateReport(ReportConfigID reportConfigID)
      throws ReportServiceException {
    if (reportConfigID == null) {
      throw new IllegalArgumentException("The report configuration ID must not be null");
    }

    // obtain the report configuration and assure that it exists
    ReportConfig reportConfig = m_reportRepository.getReportConfig(reportConfigID);
    if (reportConfig == null) {
      throw new ReportServiceException(
          "Report config id " + reportConfigID + " cannot be found.",
          ReportServiceException.ErrorCode.CONFIG_MISSING,
          reportConfigID.toString());
    }

    // assure that the report scope is valid for generation
    m_reportConfigValidator.validateScopeForGeneration(reportConfig);

    // assure that the report configuration is allowed to generate given the current feature set
    m_reportConfigValidator.validateFeatureSupport(reportConfig);

    // validate the report configuration prior to generation
    // in order to guarantee that the report will have a non-zero probability of succeeding the user
    // is prevented from generating reports that have invalid filters
    m_reportConfigValidator.validateForGeneration(reportConfig);

    // Generation runs only after three checks in order: scope, feature support, then filter
    // validity. Any of them throws before a generation task is created.
    return m_reportGenerator.generateReport(reportConfig);
  }

  /** @return The licensed report formats, or {@code null} if there is no feature set. */
  public Collection<ReportFormat> getReportFormats() {

    // pull the feature set from the feature provider
    SiloID siloID = m_siloIDProvider.getID();
    IFeatureSet featureSet = m_featureSetProvider.getSiloFeatureSet(siloID);
    // Callers must handle null here. The overloads that filter by type pass this result straight
    // into the intersection.
    if (featureSet == null) {
      return null;
    }

    ReportLicenseChecker checker = new ReportLicenseChecker(featureSet);
    ReportFormat[] allReportFormats = ReportFormat.values();
    Collection<ReportFormat> licensedFormats = new ArrayList<>(allReportFormats.length);

    // formats restricted by the repository are excluded
    Collection<ReportFormat> unsupportedFormats = m_reportRepository.getRestrictedReportFormats();

    // A format is kept only if it passes three checks. OVAL_EXCEL additionally needs its feature
    // flag on, the repository must not restrict it, and the edition license must allow it. Order
    // follows ReportFormat.values().
    for (ReportFormat format : allReportFormats) {
      if (ReportFormat.OVAL_EXCEL.equals(format)
          && !m_reportFeatureService.isOvalResultsExcelReportEnabled()) {
        continue;
      }

      if (unsupportedFormats.contains(format)) {
        continue;
      }

      // allowed report formats is a sub-set of features specified in the edition feature set
      // as such we must qualify the given format with the license checker
      if (!checker.isReportFormatAllowed(format)) {
        continue;
      }
      licensedFormats.add(format);
    }

    return licensedFormats;
  }

  /** @return The list of eligible owners for a report. */
  public List<User> getEligibleReportOwners() {
    return m_reportRepository.getEligibleReportOwners();
  }

  /** @return The list of eligible users for a report. */
  public Collection<User> getEligibleReportUsers() {
    return m_reportRepository.getEligibleReportUsers();
  }

  /**
   * @param reportConfigID The ID of the report configuration.
   * @return Obtain the users with access to the report configuration.
   */
  public Collection<User> getReportConfigUsers(ReportConfigID reportConfigID)
      throws ReportServiceException {
    if (reportConfigID == null) {
      throw new IllegalArgumentException("The report config ID parameter cannot be null");
    }

    // verify if the current user has privilege for viewing users
    int currentUserID = m_requestUserProvider.getUser().getUserID();
    // The privilege is checked at global scope with scope ID 0. Without it the request fails with
    // VIEW_USERS rather than returning an empty list.
    if (!m_userPrivilegeRepository.hasPrivilege(
        currentUserID, Privilege.GLOBAL_ADD_USERS_TO_REPORT, PrivilegeScope.GLOBAL, 0)) {
      throw new ReportServiceException(
          "The user " + currentUserID + " cannot view any of the users.",
          ReportServiceException.ErrorCode.VIEW_USERS);
    }

    return m_reportRepository.getReportConfigUsers(reportConfigID);
  }

  /**
   * Remove the report from the underlying report repository. Removes the report meta data and
   * deletes any artifacts associated with the report.
   *
   * @param reportID The ID of the report to remove.
   * @return {@code True} is returned if the report was deleted, {@code false} otherwise.
   * @throws ReportServiceException Thrown if there is an error deleting the report.
   * @throws IllegalArgumentException Thrown if the given report ID is {@code null}.
   */
  @Transactional(rollbackFor = ReportServiceException.class)
  @RequiresPrivilege(Privilege.GLOBAL_MANAGE_REPORTS)
  public boolean removeReport(ReportID reportID) throws ReportServiceException {
    if (reportID == null) {
      throw new IllegalArgumentException("The report ID parameter cannot be null");
    }

    // obtain the report configuration summary and assure that it exists
    ReportConfigSummary reportConfig = m_reportRepository.getReportConfigSummary(reportID);
    if (reportConfig == null) {
      throw new ReportServiceException(
          "Report " + reportID + " cannot be found.",
          ReportServiceException.ErrorCode.REPORT_MISSING,
          reportID.toString());
    }

    // assure that the user owns the report associated with the report id
    m_reportConfigValidator.validateOwner(reportConfig);

    // abort the report if it's generating
    if (m_reportGenerator.isReportGenerating(reportID)) {
      // Generation is aborted before the report row and its files are deleted.
      m_reportGenerator.abortReportGeneration(
          reportID, "Aborting report generation due to report deletion.");
    }

    // remove Distributions for Reports
    m_reportRepository.removeDistributionsForReport(reportConfig.getID());

    // delete the report from the repository and its artifacts
    boolean reportRemoved = m_reportRepository.removeReport(reportID);
    if (reportRemoved) {
      // Unlike config removal, this report's output directory is deleted synchronously, and only
      // when the repository confirmed the removal.
      File reportOutputDir =
          ReportCreationContext.getReportOutputDir(
              m_reportRootDirectory, reportConfig.getID(), reportID);
      if (reportOutputDir != null && reportOutputDir.exists()) {
        IOTools.rmdir(reportOutputDir);
      }
      return true;
    }

    return false;
  }

  /**
   * Obtain all possible report formats given the report format template type.
   *
   * @param reportFormatTemplateType The report format template type to filter the report formats
   *     by.
   * @return The obtained report formats given the specified template type.
   */
  public Collection<ReportFormat> getReportFormats(
      ReportFormat.ReportFormatTemplateType reportFormatTemplateType) {
    if (reportFormatTemplateType == null) {
      throw new IllegalArgumentException("The report format template type must not be null");
    }

    Collection<ReportFormat> formatsByType =
        ReportFormat.getReportFormats(reportFormatTemplateType);
    // The intersection is a new collection containing only the licensed formats that also belong
    // to the requested template type.
    return CollectionUtils.intersection(getReportFormats(), formatsByType);
  }

  /**
   * Obtain all possible report formats given the report template type.
   *
   * @param reportFormatTemplateType The report template type to filter the report formats by.
   * @return The obtained report formats given the specified template type.
   */
  public Collection<ReportFormat> getReportFormats(ReportTemplateType reportFormatTemplateType) {
    if (reportFormatTemplateType == null) {
      throw new IllegalArgumentException("The report template type must not be null");
    }

    List<ReportFormat> formatsByType =
        Arrays.asList(reportFormatTemplateType.getSupportedFormats());
    return CollectionUtils.intersection(getReportFormats(), formatsByType);
  }

  /**
   * Preview a report with the specified SQL query, limiting the result set.
   *
   * @param config Report configuration for preview
   * @return Result set query results
   * @throws PostgresTranslatedException Thrown if the database rejects the query.
   */
  @RequiresPrivilege(Privilege.GLOBAL_MANAGE_REPORTS)
  public ResultSetSummary previewQueryResults(ReportConfig config)
      throws PostgresTranslatedException {
    try {
      ReportingDataModelQueryValidator queryValidator =
          new ReportingDataModelQueryValidator(config.getFilterValue("query"));
      if (!queryValidator.isValid()) {
        throw new SQLReportInvalidQueryException();
      }

      // set up our "fake" report config
      config.setName("Adhoc_Preview_" + Long.valueOf(System.currentTimeMillis()));
      config.setExporterConfig(new ReportExporterConfig(ReportFormat.SQL));
      config.setReportTemplateID(BuiltinReportTemplates.AUDIT_REPORT_TEMPLATE_ID);
      config.setOwner(m_requestUserProvider.getUser().getUserID());
      try {
        // save it so we can use the report exporters and generation framework
        ReportConfigID configID = m_reportRepository.createReportConfig(config);
        try {
          ResultSetSummary results = new SQLReportExporter().preview(config, MAX_PREVIEW_ROWS);
          return results;
        } finally {
          m_reportRepository.removeReportConfig(configID);
        }
      } catch (ReportException e) {
        // A database rejection is rethrown unwrapped so callers see the Postgres error itself.
        // Every other ReportException is wrapped and then turned into
        // SQLReportInvalidQueryException by the outer catch.
        if (e.getCause() instanceof PostgresTranslatedException) {
          throw (PostgresTranslatedException) e.getCause();
        }

        throw new ReportServiceException(e);
      }
    } catch (ReportServiceException ex) {
      throw new SQLReportInvalidQueryException(ex);
    }
  }

  /**
   * Validate the specified query against the reporting data model version specified.
   *
   * @param query Query to validate.
   * @param dataModelVersion Data model version to validate against.
   * @throws PostgresTranslatedException Thrown if the database rejects the query.
   */
  @RequiresPrivilege(Privilege.GLOBAL_MANAGE_REPORTS)
  public void validateQuery(String query, ReportingDataModelVersion dataModelVersion)
      throws PostgresTranslatedException {
    try {
      try {
        ReportingDataModelQueryValidator queryValidator =
            new ReportingDataModelQueryValidator(query);
        if (!queryValidator.isValid()) {
          throw new SQLReportInvalidQueryException();
        }

        // not really that concerned with results, just want to verify syntax
        new SQLReportExporter().validate(query, dataModelVersion);
      } catch (ReportException e) {
        // Same unwrapping as in the preview: a Postgres rejection passes through as is, and other
        // failures become SQLReportInvalidQueryException.
        if (e.getCause() instanceof PostgresTranslatedException) {
          throw (PostgresTranslatedException) e.getCause();
        }

        throw new ReportServiceException(e);
      }
    } catch (ReportServiceException ex) {
      throw new SQLReportInvalidQueryException(ex);
    }
  }

  /**
   * Compress the contents of a report.
   *
   * @param reportFilePath The file path to the report file.
   */
  public static void compressReport(Path reportFilePath) {
    Path reportFileName = reportFilePath.getFileName();

    // Only file names matching COMPRESSIBLE_MATCHER are gzipped. A compression failure is logged
    // and the original file is left as is.
    if (ReportFormat.COMPRESSIBLE_MATCHER.matches(reportFileName)) {
      try {
        IOTools.gzipFile(reportFilePath.toFile(), true);
      } catch (IOException e) {
        LoggerConstants.DEFAULT_LOGGER.warn(
            "Unable to compress report, {}.", reportFilePath, e);
      }
    }
  }

  @RequiresPrivilege(Privilege.GLOBAL_MANAGE_REPORTS)
  public Set<ReportID> getReportsGeneratedBefore(Date date) {
    return m_reportRepository.getReportsGeneratedBefore(date);
  }

  /*
  Copies the stored JDBC credential properties of the saved report configuration
  into the exporter configuration of the given report configuration.
  */

  public void overwriteCredentialBlob(ReportConfig config) {
    ReportExporterConfig serverConfig = null;
    try {
      serverConfig = this.getReportConfig(config.getID()).getExporterConfig();
    } catch (ReportServiceException e) {
      LoggerConstants.DEFAULT_LOGGER.warn(
          "Failed to get report config for report config id {}", config.getID(), e);
    }

    if (serverConfig != null) {
      config.getExporterConfig()
          .setProperty("jdbcUsername", serverConfig.getProperty("jdbcUsername"));
      config.getExporterConfig().setProperty("jdbcRealm", serverConfig.getProperty("jdbcRealm"));
      config.getExporterConfig()
          .setProperty("jdbcPassword", serverConfig.getProperty("jdbcPassword"));
      config.getExporterConfig()
          .setProperty("jdbcCryptParts", serverConfig.getProperty("jdbcCryptParts"));
      // A missing or non-numeric part count leaves numParts at 0, so no numbered parts are copied.
      // A count of "3" copies jdbcCryptPart_1 through jdbcCryptPart_3. Parts above the stored
      // count that already exist on the given config are not cleared.
      int numParts = 0;
      try {
        numParts = Integer.parseInt(serverConfig.getProperty("jdbcCryptParts"));
      } catch (NumberFormatException ex) {
      }
      for (int i = 1; i <= numParts; i++) {
        config.getExporterConfig()
            .setProperty(
                "jdbcCryptPart_" + String.valueOf(i),
                serverConfig.getProperty("jdbcCryptPart_" + String.valueOf(i)));
      }
    }
  }

  public Collection<CalendarReportDetails> getCalendarReportDetails()
      throws ReportServiceException {
    Collection<CalendarReportDetails> calendarReportDetails = new ArrayList<>();
    Collection<String> reportsNames =
        getReportConfigSummaries().stream()
            .map(ReportConfigSummary::getName)
            .collect(Collectors.toList());

    Collection<ReportConfigID> scheduledReportsIds =
        m_reportRepository.getScheduledReportIDs();
    for (ReportConfigID id : scheduledReportsIds) {
      try {
        CalendarReportDetails report = getCalendarReportDetails(id);
        // Scheduled configs are kept only if their name matches one of the current user's
        // summaries. Because matching is by name, a same-named config belonging to someone else
        // would also match.
        if (reportsNames.contains(report.getName())) {
          calendarReportDetails.add(report);
        }
      } catch (ReportServiceException | NullPointerException e) {
        LoggerConstants.DEFAULT_LOGGER.warn("Unable to retrieve report configs, {}.", e);
      }
    }
    return calendarReportDetails;
  }

  public void saveReportDistribution(
      ReportConfigID reportConfigID, GlobalDistributionID distributionID) {
    m_reportRepository.saveReportDistribution(reportConfigID, distributionID);
  }

  protected void setFeatureSetProvider(FeatureSetProvider featureSetProvider) {
    if (featureSetProvider == null) {
      throw new IllegalArgumentException("The feature set provider parameter cannot be null");
    }
    m_featureSetProvider = featureSetProvider;
  }

  /** Assign the report configuration an owner and associated owner information. */
  private void updateOwner(ReportConfig reportConfig) {
    // A config without a valid owner is assigned to the request user. Otherwise the stored owner
    // is reloaded. In both cases the ID, email, login and full name are refreshed from that user.
    User owner = null;
    // If there is no owner currently assigned to the report, the current user is assigned as owner
    if (!reportConfig.hasValidOwner()) {
      owner = m_requestUserProvider.getUser();
    } else {
      owner = m_reportRepository.getReportOwner(reportConfig.getOwner());
    }

    reportConfig.setOwner(owner.getUserID());
    reportConfig.setOwnerEmail(owner.getEmail());
    reportConfig.setOwnerLogin(owner.getUserName());
    reportConfig.setOwnerName(owner.getFullName());
  }

  /**
   * Assign the report configuration with a report template.
   *
   * @param reportConfig The report configuration to assign the template to.
   * @throws ReportServiceException Thrown if the specified template cannot be found.
   */
  private void assignReportTemplate(ReportConfig reportConfig) throws ReportServiceException {
    // The template carried by the config is replaced with the fully loaded one from the template
    // service. A lookup that finds nothing fails with TEMPLATE_MISSING.
    ReportTemplateID reportTemplateID = reportConfig.getTemplate().getID();
    ReportTemplate reportTemplate = m_reportTemplateService.getReportTemplate(reportTemplateID);

    if (reportTemplate == null) {
      throw new ReportServiceException(
          "Report template " + reportTemplateID + " cannot be found.",
          ReportServiceException.ErrorCode.TEMPLATE_MISSING,
          reportTemplateID.getID());
    }

    reportConfig.setTemplate(reportTemplate);
  }

  /**
   * Add a report to the scheduler instance.
   *
   * @param reportConfig The report configuration to be scheduled.
   * @throws ReportServiceException Thrown if there is an error scheduling the report.
   */
  private void addReportConfigToScheduler(ReportConfig reportConfig)
      throws ReportServiceException {
    Scheduler scheduler = m_schedulerProvider.getScheduler();

    // A missing scheduler and a rejected job both fail with the SCHEDULE error code. From create
    // or update, that rolls back the change.
    if (scheduler == null) {
      throw new ReportServiceException(
          "The report scheduler instance is null",
          ReportServiceException.ErrorCode.SCHEDULE,
          reportConfig.getID().toString());
    }

    if (!scheduler.add(new ReportGenerationJob(reportConfig))) {
      throw new ReportServiceException(
          "Unable to add a job to the scheduler",
          ReportServiceException.ErrorCode.SCHEDULE,
          reportConfig.getID().toString());
    }
  }

  private void removeScheduledReport(ReportConfigID reportConfigID) {
    Scheduler scheduler = m_schedulerProvider.getScheduler();
    Iterator<IJob> iter = scheduler.list(null);
    while (iter.hasNext()) {
      IJob job = iter.next();
      // Every generation job whose report ID equals the config ID is removed, including
      // duplicates. Other job types are ignored.
      if (job instanceof ReportGenerationJob) {
        ReportGenerationJob reportJob = (ReportGenerationJob) job;
        if (reportJob.getReportID().equals(reportConfigID)) {
          scheduler.remove(reportJob);
        }
      }
    }
  }

  /**
   * Rewrites the "policy-listing" filter in place so it names the latest replacement of each
   * policy. Each value must parse as a long surrogate ID; a non-numeric value throws
   * NumberFormatException. Values whose policy ID cannot be resolved are logged and dropped from
   * the filter. Results go through a set, so two old policies with the same replacement collapse
   * into one entry, and the list order is not kept.
   */
  private void replacePolicyFilterWithLatestPolicy(ReportConfig config) {
    Objects.requireNonNull(config, "The report configuration must not be null.");
    Map<String, List<String>> filters = config.getFilters();
    if (filters.containsKey("policy-listing")) {
      PolicyManager manager = PolicyManager.getInstance();
      List<String> policyFilters = filters.get("policy-listing");
      Set<String> latestPolicyFilters = new HashSet<>();

      for (String policyNaturalIdentifier : policyFilters) {
        // The filter values are surrogate ids; resolve each to its policy id to find the latest
        // replacement policy
        PolicySurrogateID policySurrogateId = new PolicySurrogateID(Long.parseLong(policyNaturalIdentifier));
        PolicyID policyID = null;
        if(policySurrogateId != null) {
          policyID = m_policyRepository.getPolicyID(policySurrogateId);
        }
        if (policyID != null) {
          PolicyID latestPolicyID = manager.getLatestReplacementPolicyID(policyID);
          PolicySurrogateID latestPolicySurrogateID = m_policyRepository.getPolicySurrogateID(latestPolicyID);
          
          // Store the surrogate ID of the latest replacement policy back into the filter
          latestPolicyFilters.add(latestPolicySurrogateID.toString());
        } else {
          LoggerConstants.DEFAULT_LOGGER.warn(
              "Unable to resolve policy natural identifier for policy filter {}", policyNaturalIdentifier);
        }
      }
      // Clearing and refilling the same list object changes the caller's configuration. The filter
      // map is not given a new list.
      policyFilters.clear();
      policyFilters.addAll(latestPolicyFilters);
    }
  }
}
