/*
 * Builds reports on an injected executor and, once each finishes, emails, copies and records it.
 * Every running task is kept in a concurrent map keyed by its generated report ID, paired with its
 * submission time. Entries are added just before the task is submitted and removed when it
 * finishes. Scan hooks first refresh the dynamic asset collections used by scan-triggered reports,
 * then generate the reports tied to the scan's configuration. Memory-pressure callbacks cancel all
 * tracked tasks or only the newest. All collaborators arrive through setters and must be set
 * before any report is generated.
 */
package com.belbeno.nexpose.report;

import com.google.common.base.Strings;
import com.belbeno.content.MimeUtils;
import com.belbeno.io.IOTools;
import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.mail.RFC822Recipient;
import com.belbeno.memory.IResourceConsumer;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.silo.StaticSiloIDProvider;
import com.belbeno.multitenant.user.StaticUserIDProvider;
import com.belbeno.multitenant.user.SystemUserID;
import com.belbeno.net.ISessionEndpoint;
import com.belbeno.net.http.URLEncoder;
import com.belbeno.net.smtp.SMTPClient;
import com.belbeno.net.smtp.SMTPResponse;
import com.belbeno.nex.nsc.asset.AssetCollectionID;
import com.belbeno.nex.nsc.report.ReportID;
import com.belbeno.nex.nsc.scan.ScanConfigID;
import com.belbeno.nex.system.db.datasource.SiloDataSource;
import com.belbeno.nexpose.admin.AdministrationService;
import com.belbeno.nexpose.admin.GlobalDistribution;
import com.belbeno.nexpose.assetgroups.AssetGroupUpdateManager;
import com.belbeno.nexpose.assetgroups.services.AssetCollectionEventType;
import com.belbeno.nexpose.assetgroups.services.DynamicAssetGroupEvent;
import com.belbeno.nexpose.content.service.ContentServiceRegistry;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.datastore.LegacyPreparedStatementFactoryReloadingQueryMap;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.oem.IOEMConfigProvider;
import com.belbeno.nexpose.oem.OEMConfig;
import com.belbeno.nexpose.plugin.ServiceInfoManager;
import com.belbeno.nexpose.report.custom.JasperReportCreationContext;
import com.belbeno.nexpose.report.service.IReportImageServiceProvider;
import com.belbeno.nexpose.report.service.ReportServiceException;
import com.belbeno.nexpose.scan.INexposeScanContext;
import com.belbeno.nexpose.scan.ISiloScanContext;
import com.belbeno.nexpose.scan.ISiloScanHook;
import com.belbeno.util.PropertyUtils;
import com.belbeno.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This class is responsible for generating reports and mailing/copying/storing
 * compressing the report files (possibly in a zip format).
 */
public class ReportGenerator implements IResourceConsumer, ISiloScanHook {
	/**
	 * Base output directory for generated reports; creation contexts, repositories, email
	 * attachments and stored copies all resolve report files beneath it.
	 */
	private File m_reportRootDirectory;
	/**
	 * Parent of the per-owner directories used by storeReportCopy, which rejects any copy
	 * destination that lands outside the owner's directory.
	 */
	private File m_reportCopyDirectory;
	/**
	 * Handed to every ReportRepository built in createReportRepository; the template query map
	 * below goes to each ReportTemplateRepository in the same way.
	 */
	private LegacyPreparedStatementFactoryReloadingQueryMap m_reportRepositoryQueries;
	private LegacyPreparedStatementFactoryReloadingQueryMap m_reportTemplateRepositoryQueries;
	private IReportImageServiceProvider m_reportImageServiceProvider;
	private ContentServiceRegistry m_contentServiceRegistry;
	private ServiceInfoManager m_serviceInfoManager;
	private INSCLocatorProvider m_nscLocatorProvider;
	private IReportDecryptorProvider m_reportDecryptorProvider;
	private IOEMConfigProvider m_oemConfigProvider;
	/**
	 * Runs every ReportGenerationTask; generate hands each task to execute and returns without
	 * waiting for it.
	 */
	private ExecutorService m_taskExecutor;
	private AssetGroupUpdateManager m_assetGroupUpdateManager;
	private AdministrationService m_administrationService;
	/**
	 * Running tasks keyed by generated report ID, each paired with System.currentTimeMillis() at
	 * submission. generate adds entries and finalizeTaskAndContext removes them, so a non-empty
	 * map means generation is in progress.
	 */
	private final ConcurrentHashMap<ReportID, Pair<ReportGenerationTask, Long>> m_reportTaskMap = new ConcurrentHashMap<>();

	/**
	 * Like most setters here, rejects null with IllegalArgumentException instead of failing later
	 * during generation.
	 */
	public void setReportRootDirectory(File root) {
		if (root == null) { throw new IllegalArgumentException("The report root directory must not be null"); }
		m_reportRootDirectory = root;
	}

	public void setReportCopyDirectory(File root) {
		if (root == null) { throw new IllegalArgumentException("The report copy directory must not be null"); }
		m_reportCopyDirectory = root;
	}

	public void setReportRepositoryQueries(LegacyPreparedStatementFactoryReloadingQueryMap provider) {
		if (provider == null) { throw new IllegalArgumentException("The report repository query map must not be null"); }
		m_reportRepositoryQueries = provider;
	}

	public void setReportTemplateRepositoryQueries(LegacyPreparedStatementFactoryReloadingQueryMap provider) {
		if (provider == null) { throw new IllegalArgumentException("The report template repository query map must not be null"); }
		m_reportTemplateRepositoryQueries = provider;
	}

	public void setReportImageServiceProvider(IReportImageServiceProvider provider) {
		if (provider == null) { throw new IllegalArgumentException("The report image service provider parameter cannot be null"); }
		m_reportImageServiceProvider = provider;
	}

	public void setContentServiceRegistry(ContentServiceRegistry registry) {
		if (registry == null) { throw new IllegalArgumentException("The content service registry parameter cannot be null"); }
		m_contentServiceRegistry = registry;
	}

	public void setServiceInfoManager(ServiceInfoManager manager) {
		if (manager == null) { throw new IllegalArgumentException("The service info manager parameter cannot be null"); }
		m_serviceInfoManager = manager;
	}

	public void setNscLocatorProvider(INSCLocatorProvider provider) {
		if (provider == null) { throw new IllegalArgumentException("The NSC locator provider parameter cannot be null"); }
		m_nscLocatorProvider = provider;
	}

	public void setReportDecryptorProvider(IReportDecryptorProvider provider) {
		if (provider == null) { throw new IllegalArgumentException("The report decryptor provider parameter cannot be null"); }
		m_reportDecryptorProvider = provider;
	}

	public void setOemConfigProvider(IOEMConfigProvider provider) {
		if (provider == null) { throw new IllegalArgumentException("The OEM config provider parameter cannot be null"); }
		m_oemConfigProvider = provider;
	}

	public void setTaskExecutor(ExecutorService executor) {
		if (executor == null) { throw new IllegalArgumentException("The task executor parameter cannot be null"); }
		m_taskExecutor = executor;
    }

	/**
	 * Uses Objects.requireNonNull, so a null here raises NullPointerException rather than the
	 * IllegalArgumentException thrown by the other setters.
	 */
	public void setAssetGroupUpdateManager(final AssetGroupUpdateManager assetGroupUpdateManager) {
		m_assetGroupUpdateManager = Objects.requireNonNull(assetGroupUpdateManager, "The asset group update manager cannot be null");
	}

    /**
     * Performs no null check; the service is read only when a report uses global SMTP
     * distribution.
     */
    public void setAdministrationService(AdministrationService administrationService) {
		m_administrationService = administrationService;
    }

    public boolean abortReportGeneration(ReportID reportID, String reason) {
		// Returns false for a null ID, an empty map or an unknown ID; otherwise the result is
		// whatever cancel reports.
		if (m_reportTaskMap.isEmpty() || reportID == null) { return false; }
		boolean successful = false;
		Pair<ReportGenerationTask, Long> entry = m_reportTaskMap.get(reportID);
		if (entry != null && entry.getA() != null) {
			// Cancels with ABORTED status and the caller's reason; the task's done method later
			// reads both back through getCancelInfo to set the recorded status.
			successful = entry.getA().cancel(true, ReportStatus.ABORTED, reason);
		}

		return successful;
    }
    
    public boolean isReportGenerating(ReportID reportID) {
    	// True only between submission in generate and removal in finalizeTaskAndContext.
    	return reportID != null && m_reportTaskMap.get(reportID) != null;
    }

	@Override
	public void scaleBackCritical() {
		// Critical memory pressure cancels every tracked task, each marked FAILED.
		stopAllReportGeneration("Report generation failed, memory resources are low.");
	}

	@Override
	public void scaleBackWarning() {
		// Warning-level pressure cancels only the most recently submitted task, which leaves older
		// ones a chance to finish.
		stopLastReportGeneration("Report generation failed, memory resources are low.");
	}

	@Override
	public boolean isActive() {
		// Counts as an active resource consumer whenever any task is tracked.
		return !m_reportTaskMap.isEmpty();
	}

	@Override
	public void scanStarted(ISiloScanContext context) {}

	@Override
	public void scanPaused(ISiloScanContext context, String reason) {}

	@Override
	public void scanCompleted(ISiloScanContext context) {
		// Completed, stopped and failed scans all trigger reporting, so scan-triggered reports run
		// whatever the outcome of the scan.
		runScanTriggeredReports(context);
	}

	@Override
	public void scanStopped(ISiloScanContext context, String reason) {
		runScanTriggeredReports(context);
	}

	@Override
	public void scanFailed(ISiloScanContext context, String reason) {
		runScanTriggeredReports(context);
	}

	/**
	 * Generates a report by report configuration id
	 * 
	 * @param reportConfigID Id of the report configuration to generate
	 * @return A future to control, and check the progress of the task.
	 * @throws ReportServiceException if there was an issue interfacing with the database regarding the report repository.
	 */
	ReportGenerationTask generateReport(ReportConfigID reportConfigID) throws ReportServiceException {
		// Loads the configuration from its silo's repository and checks formats before generate,
		// so a restricted format throws before any report record or task exists.
		if (reportConfigID == null) { throw new IllegalArgumentException("The report configuration ID cannot be null"); }
		ReportRepository reportRepository = createReportRepository(reportConfigID.getSiloID());
		ReportConfig reportConfig = reportRepository.getReportConfig(reportConfigID);
		checkReportConfigFormat(reportConfig, reportRepository);
		return generate(reportConfig);
	}

	/**
	 * Generates a report by report configuration.
	 * 
	 * @param reportConfig The report configuration to generate.
	 * @return A future to control, and check the progress of the task.
	 * @throws ReportServiceException if there was an issue interfacing with the database regarding the report repository.
	 */
	ReportGenerationTask generateReport(ReportConfig reportConfig) throws ReportServiceException {
		if (reportConfig == null) { throw new IllegalArgumentException("The report configuration cannot be null"); }
		// Same checks as the ID overload, but the caller supplies the configuration; only the silo
		// is taken from its ID.
		ReportRepository reportRepository = createReportRepository(reportConfig.getID().getSiloID());
		checkReportConfigFormat(reportConfig, reportRepository);
		return generate(reportConfig);
	}

	/**
	 * Attempts to cancel all running report generations
	 * 
	 * @param reason The reason for cancellation.
	 */
	private void stopAllReportGeneration(String reason) {
		if (m_reportTaskMap.isEmpty()) { return; }
		LoggerConstants.MEMORY_LOGGER.warn("Attempting to stop {} running reports.", m_reportTaskMap.size());

    	// ConcurrentHashMap iteration is weakly consistent, so tasks that finish and remove
    	// themselves mid-loop cause no ConcurrentModificationException.
    	for (Map.Entry<ReportID, Pair<ReportGenerationTask, Long>> entry : m_reportTaskMap.entrySet()) {
			LoggerConstants.DEFAULT_LOGGER.info("[Report ID: {}] Requesting report generation thread interrupt.", entry.getKey());
    		// A refused cancel is logged and the loop goes on to the remaining tasks.
    		if (!entry.getValue().getA().cancel(true, ReportStatus.FAILED, reason)) {
				LoggerConstants.DEFAULT_LOGGER.error("[Report ID: {}] Failed to interrupt report generation.", entry.getKey());
    		}
    	}
    }

	/**
	 * Interrupts (halts) the last started report generation task.
	 *
	 * @param reason The reason for cancellation.
	 */
	private void stopLastReportGeneration(String reason) {
		// Picks the entry with the largest start time; for tasks started at 1000 and 2500 ms, the
		// 2500 one is cancelled. Because the comparison is strict, the first of two equal times
		// seen is kept.
		if (m_reportTaskMap.isEmpty()) { return; }
		ReportGenerationTask lastTask = null;
		long startTime = 0L;
		ReportID reportID = null;

		for (Map.Entry<ReportID, Pair<ReportGenerationTask, Long>> entry : m_reportTaskMap.entrySet()) {
			ReportID id = entry.getKey();
			Pair<ReportGenerationTask, Long> value = entry.getValue();
			long taskStartTime = value.getB();
			if (taskStartTime > startTime) {
				lastTask = value.getA();
				startTime = taskStartTime;
				reportID = id;
			}
		}

		// lastTask stays null if the map empties between the emptiness check and the loop; that
		// case is logged as a failed interrupt with a null ID.
		if (lastTask == null || !lastTask.cancel(true, ReportStatus.FAILED, reason)) {
			LoggerConstants.DEFAULT_LOGGER.warn("[Report ID: {}] Failed to interrupt report generation.", reportID);
		} else {
			LoggerConstants.DEFAULT_LOGGER.warn("[Report ID: {}] Report generation interrupted.", reportID);
		}
	}

	/**
	 * This method runs all reports that have been configured with a "scan-triggered" schedule.
	 *
	 * @param context the context of the inspected scan
	 */
	@SuppressWarnings("ConstantConditions")
	private void runScanTriggeredReports(INexposeScanContext context) {
		// Works in two phases. First it refreshes the asset groups and tags of every
		// scan-triggered report in the silo and waits for that update. Then it generates only the
		// reports tied to this scan's configuration.
		if (context == null) { return; }
		LoggerConstants.DEFAULT_LOGGER.debug("Checking for scan-triggered reports for scan ID " + context.getScanID());
		// The scan configuration ID supplies both the silo used to build the repository and the
		// filter applied in the second phase.
		ScanConfigID scanId = context.getScanConfig().getID();

		try {
			ReportRepository repository = createReportRepository(scanId.getSiloID());
			Collection<ReportConfigID> allScanTriggeredReportIDs = repository.getScanTriggeredReportIDs();
			if (!allScanTriggeredReportIDs.isEmpty()) {
				// Collected as a list, so a group shared by several reports appears once per
				// report.
				Collection<AssetCollectionID> uniqueAssetIds = new ArrayList<>();
				// Count of one: the callback passed with the asset group event counts it down,
				// which releases the await below.
				CountDownLatch collectionUpdatePing = new CountDownLatch(1);

				for (ReportConfigID id : allScanTriggeredReportIDs) {
					try {
						ReportConfig reportConfig = repository.getReportConfig(id);

						// Reports with neither asset groups nor tags contribute nothing to the
						// refresh.
						if (!reportConfig.getAssetGroups().isEmpty() || !reportConfig.getTags().isEmpty()) {
							uniqueAssetIds.addAll(reportConfig.getAssetGroups());
							uniqueAssetIds.addAll(reportConfig.getTags());
						}
					} catch (Exception e) {
						// A configuration that fails to load is logged and skipped; the other
						// reports still contribute their collections.
						LoggerConstants.DEFAULT_LOGGER.warn(
								"There is a fatal error with the configurations of report {}.",
								id,
								e
						);
					}
				}

				if (!uniqueAssetIds.isEmpty()) {
					// A single UPDATE_DAG event covers every collected ID, in the silo taken from
					// the scan context's configuration.
					m_assetGroupUpdateManager.addAssetGroupEvent(new DynamicAssetGroupEvent(
							context.getConfig().getSiloID(),
							uniqueAssetIds,
							AssetCollectionEventType.UPDATE_DAG,
							new Callable<Void>() {
								@Override
								public Void call() {
									collectionUpdatePing.countDown();
									return null;
								}
							})
					);

					// Blocks the scan hook thread for up to COLLECTION_UPDATE_TIMEOUT milliseconds
					// and returns false on timeout. Reports are still generated after a timeout.
					// An interrupt throws out to the Throwable catch, which skips the second
					// phase.
					boolean collectionUpdateFinished = collectionUpdatePing.await(COLLECTION_UPDATE_TIMEOUT, TimeUnit.MILLISECONDS);

					if (!collectionUpdateFinished) {
						// Integer division to minutes, so the 90000 ms default is logged as 1
						// minute.
						LoggerConstants.DEFAULT_LOGGER.warn(
								"Report reached timeout waiting for collection update after {} minutes.",
								COLLECTION_UPDATE_TIMEOUT / 1000 / 60
						);
					}
				}
			}

			// This overload narrows the list to reports triggered by this scan's configuration.
			Collection<ReportConfigID> reportIDs = repository.getScanTriggeredReportIDs(scanId);

			if (reportIDs.isEmpty()) {
				LoggerConstants.DEFAULT_LOGGER.debug("There are no scan-triggered reports for scan ID {}.", context.getScanID());
				return;

			} else {
				for (ReportConfigID reportID : reportIDs) {
					try {
						LoggerConstants.DEFAULT_LOGGER.debug("Found scan-triggered report ID {}.", reportID);
						ReportConfig reportConfig = repository.getReportConfig(reportID);
						// Each report is generated inside its own try, so one failure is logged
						// and the rest still run; generateReport repeats the format checks.
						generateReport(reportConfig);
					} catch (Exception e) {
						LoggerConstants.DEFAULT_LOGGER.error("Failed to generate report {}.", reportID, e);
					}
				}
			}
		} catch (Throwable t) {
			// Also catches repository creation failure, so a reporting problem never propagates
			// out of a scan hook.
			LoggerConstants.DEFAULT_LOGGER.error("Failed to perform scan-triggered reporting.", t);
		}
	}

	private IReportCreationContext prepareReport(ReportConfig reportConfig) throws ReportServiceException {
		// Creates the report record first, which yields the ReportID the creation context and task
		// map are keyed by.
		ReportID id = createReportRepository(reportConfig.getID().getSiloID()).createReport(reportConfig);

		// JASPER templates get a Jasper context; every other template type uses the legacy engine,
		// which also needs the image service, service info manager and decryptor.
		if (reportConfig.getTemplate().getType() == ReportTemplateType.JASPER) {
			LoggerConstants.DEFAULT_LOGGER.debug("Initializing ReportEngine for report ID " + reportConfig.getID());
			return new JasperReportCreationContext(
					reportConfig,
					id,
					m_reportRootDirectory,
					m_nscLocatorProvider.getNSCLocator(),
					m_oemConfigProvider.getOEMConfig(),
					m_contentServiceRegistry
			);

		} else {
			LoggerConstants.DEFAULT_LOGGER.debug("Initializing legacy reporting engine for report ID {}.", reportConfig.getID());

			try {
				return new LegacyReportCreationContext(
						reportConfig,
						id,
						m_reportRootDirectory,
						m_reportImageServiceProvider.getReportImageService(),
						m_contentServiceRegistry,
						m_serviceInfoManager,
						m_reportDecryptorProvider.getReportDecryptor(),
						m_nscLocatorProvider.getNSCLocator(),
						m_oemConfigProvider.getOEMConfig()
				);
			} catch (IllegalAccessException | InstantiationException | SQLException e) {
				// Reflection and SQL failures from the legacy context are rethrown unchecked, so
				// they pass out of generate and generateReport without being declared.
				throw new RuntimeException(e);
			}
		}
    }

	private static String createReportShortSummary(IReportCreationContext reportCreationContext) {
		try {
			// Used to fill the report-summary placeholder in email bodies and subjects.
			return reportCreationContext.getShortReportSummary();
		} catch (ReportInterruptException e) {
			// Interruption signals low memory here; it and report or SQL errors are logged and
			// give an empty summary, so the email is still sent.
			LoggerConstants.DEFAULT_LOGGER.warn("Unable to generate report summary for {} : Memory resources are low.", reportCreationContext.getReportName());
		} catch (ReportException | SQLException e) {
			LoggerConstants.DEFAULT_LOGGER.warn("Unable to generate report summary.", e);
		}

		// An empty summary keeps the message placeholders replaceable
		return "";
	}

	private void distributeReport(IReportCreationContext reportCreationContext) {
		ReportConfig reportConfig = reportCreationContext.getReportConfig();
        // Three recipient groups are served in order: attachment or zip recipients, access-list
        // users, then the owner. Each gets a body built from the OEM template selected by that
        // group's flags.
        if (!reportConfig.distributeReport()) { return; }
		ReportConfigID reportConfigID = reportConfig.getID();
		ReportID reportID = reportCreationContext.getGeneratedReportID();
		// The configuration's output directory; this run's report directory is derived beneath it
		// from the generated report ID.
		File rootDirectory = ReportCreationContext.getReportOutputDir(m_reportRootDirectory, reportConfigID);

        try {
			final OEMConfig oem = reportCreationContext.getOEMConfig();
			// With global SMTP distribution, the sender and server are written into the
			// configuration object itself before they are read below.
			if (reportConfig.isGlobalSMTPDistribution()) {
				GlobalDistribution distribution = m_administrationService.getGlobalDistribution(GlobalDistribution.GLOBAL_SMTP_ID);
				reportConfig.setEmailSender(distribution.getSender());
				reportConfig.setSMTPServer(distribution.getDestinationHost());
			}

			final String emailSender = reportConfig.getEmailSender();
			// A null sender is left for prepareEmailReport, which derives one per recipient from
			// the OEM settings.
			RFC822Recipient messageSender = emailSender == null ? null : new RFC822Recipient(emailSender);
			SMTPClient smtpClient = null;

			// Server choice: the configuration's server, else the OEM default relay, else a client
			// built with a null endpoint.
			if (reportConfig.getSMTPServer() == null) {
				if(oem.getDefaultSMTPRelayServer() != null) {
					smtpClient = new SMTPClient(oem.getDefaultSMTPRelayServer(), LoggerConstants.DEFAULT_LOGGER_LOGSINK);
				} else {
					smtpClient = new SMTPClient((ISessionEndpoint)null, LoggerConstants.DEFAULT_LOGGER_LOGSINK);
				}
			} else {
				LoggerConstants.DEFAULT_LOGGER.info("Connecting to SMTP server: {}.", reportConfig.getSMTPServer());
				smtpClient = new SMTPClient(reportConfig.getSMTPServer(), LoggerConstants.DEFAULT_LOGGER_LOGSINK);
			}

			final String reportName = reportConfig.getName();
			final String reportDateText = getReportDate(reportConfig);
			// Summary, date and URL are computed once and reused for every recipient and group.
			final String reportSummary = createReportShortSummary(reportCreationContext);
			final String reportUrl = getReportURL(reportCreationContext, reportConfig.getSiloName(), oem, rootDirectory);

			/* Send report to All Authorized Users and to any specific listed recipients */
			String emailSubject;
			// Attachment takes precedence over zip. With neither flag the template stays empty,
			// but getRecipientEmails then returns no addresses, so this group sends nothing.
			String emailContentTemplate = "";
			if (reportConfig.getSendEmailAttachment()) {
				emailContentTemplate = oem.getReportMessage("file");
			} else if (reportConfig.getZipAttachments()) {
				emailContentTemplate  = oem.getReportMessage("zip");
			}

			final String emailContent = addContextToMessage(emailContentTemplate, reportName, reportSummary, reportDateText, reportUrl);
			// One subject, taken from the OEM subject template, is shared by all three groups.
			emailSubject = getEMailSubject(reportCreationContext, reportName, reportSummary, reportDateText, reportUrl);

			// Only Send Attachments to Recipients if Configuration allows
			for (String recipientEmailAddress : getRecipientEmails(reportConfig)) {
				prepareEmailReport(reportConfig, reportID, rootDirectory, oem, messageSender, smtpClient, emailContent, emailSubject, recipientEmailAddress, false);
			}

			if (reportConfig.distributeToACL()) {
				// The HashSet drops duplicate access-list addresses. Passing true makes
				// prepareEmailReport follow the access-list and owner flags rather than the
				// general ones.
				HashSet<String> aclEmails = new HashSet<>(reportConfig.getAccessListUserEmails());
				if (!aclEmails.isEmpty()) {
					String aclEmailContentTemplate = "";
					// For access-list mail, link takes precedence over file, and file over zip.
					if (reportConfig.getSendEmailLinkForAcl()) {
						aclEmailContentTemplate = oem.getReportMessage("link");
					} else if (reportConfig.getSendEmailAttachmentForAcl()) {
						aclEmailContentTemplate = oem.getReportMessage("file");
					} else if (reportConfig.getZipAttachmentsForAcl()) {
						aclEmailContentTemplate  = oem.getReportMessage("zip");
					}

					String aclEmailContent = addContextToMessage(aclEmailContentTemplate, reportName, reportSummary, reportDateText, reportUrl);
					for (String recipientEmailAddress : aclEmails) {
						prepareEmailReport(reportConfig, reportID, rootDirectory, oem, messageSender, smtpClient,aclEmailContent, emailSubject, recipientEmailAddress, true);
					}
				}
			}

			if (reportConfig.distributeToOwner()) {
				String ownerEmail = reportConfig.getOwnerEmail();
				// Owner mail is skipped when the configuration has no owner address.
				if (ownerEmail != null) {
					String ownerEmailContentTemplate = "";
					if (reportConfig.getSendEmailLinkForOwner()) {
						ownerEmailContentTemplate = oem.getReportMessage("link");
					} else if (reportConfig.getSendEmailAttachmentForOwner()) {
						ownerEmailContentTemplate = oem.getReportMessage("file");
					} else if (reportConfig.getZipAttachmentsForOwner()) {
						ownerEmailContentTemplate  = oem.getReportMessage("zip");
					}
					String ownerEmailContent = addContextToMessage(ownerEmailContentTemplate, reportName, reportSummary, reportDateText, reportUrl);
					prepareEmailReport(reportConfig, reportID, rootDirectory, oem, messageSender, smtpClient, ownerEmailContent, emailSubject, ownerEmail, true);
				}
			}
        } catch(Exception e) {
			// Any exception stops the remaining sends but is only logged, so generation still
			// finishes normally.
			LoggerConstants.DEFAULT_LOGGER.warn("Failed to distribute report to all intended users.", e);
		} finally {
			// Deletes the report.zip built for zip attachments, whether or not sending succeeded,
			// so it does not stay beside the report files.
			final File reportZip = new File(ReportCreationContext.getReportOutputDir(rootDirectory, reportID), ZIP_FILE);
			if (Files.exists(reportZip.toPath())) {
				IOTools.deleteFile(reportZip);
			}
		}
	}

	private static String addContextToMessage(String message, String reportName, String reportSummary, String reportDate, String url) {
		// String.replace substitutes every occurrence; with name Weekly, "Report ${report-name}
		// ready" becomes "Report Weekly ready". Placeholders that do not appear are left as they
		// are.
		return message
				.replace("${report-name}", reportName)
				.replace("${report-summary}", reportSummary)
				.replace("${report-date}", reportDate)
				.replace("${report-url}", url);
	}

	private static String getEMailSubject(IReportCreationContext reportCreationContext, String reportName, String reportSummary, String reportDate, String url) {
		//Build the email subject from the OEM subject line and the context of the report
		return reportCreationContext.getOEMConfig().getReportSubject()
				.replace("${report-name}", reportName)
				.replace("${report-summary}", reportSummary)
				.replace("${report-date}", reportDate)
				.replace("${report-url}", url);
	}

	private String getReportURL(IReportCreationContext reportCreationContext, String pci, OEMConfig oem, File reportRootDirectory) {
		String reportUrl = null;

		// Without an alternate URL, the link is built from the OEM host and port, falling back to
		// the NSC locator's values for either one.
		if (Strings.isNullOrEmpty(oem.getAltReportURL())) {
			// Given the report unique ID, we can build the URL in Nexpose portal through which the caller
			// can access the reports.
			final NSCLocator nscLocator = m_nscLocatorProvider.getNSCLocator();
			// Use the OEM configuration to detect the URL for the report server, if not use the NSCLocator
			final String hostname = oem.getNSCHostname() == null ? nscLocator.getHostName() : oem.getNSCHostname();
			// A port of -1 in the OEM configuration means no port is set.
			final int port = oem.getNSCPort() == -1 ? nscLocator.getPort() : oem.getNSCPort();

			reportUrl = "\n\nhttps://" + hostname + ":" + port + "/reports/" + reportRootDirectory.getName() + "/";
		} else {
			// The silo name is path-encoded into any ${pci} placeholder of the alternate URL.
			reportUrl = "\n\nhttps://" + oem.getAltReportURL().replace("${pci}", URLEncoder.encodePath(pci)) + "/reports/" + reportRootDirectory.getName() + "/";
		}

		ReportID generatedReportID = reportCreationContext.getGeneratedReportID();
		// Without a generated ID or report file name the URL is empty, so the report-url
		// placeholder is replaced by nothing.
		if (generatedReportID != null) {
			File reportDirectory = ReportCreationContext.getReportOutputDir(reportRootDirectory, generatedReportID);
			String reportName = reportCreationContext.getReportFileName();
			if (reportName != null) {
				return reportUrl + reportDirectory.getName() + "/" + reportName;
			}
		}

		return "";
	}

	private static String getReportDate(ReportConfig reportConfig) {
		// Set the date and time in the report
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy ' at ' h:mm a z");
		// TimeZone.getTimeZone falls back to GMT for an ID it does not recognise.
		format.setTimeZone(TimeZone.getTimeZone(reportConfig.getTimezone()));
		return format.format(new Date());
	}

	@SuppressWarnings("ConstantConditions")
	private static void prepareEmailReport(ReportConfig reportConfig, ReportID reportID, File rootDirectory, OEMConfig oem, RFC822Recipient messageSender, SMTPClient smtpClient, String emailContent, String emailSubject, String emailRecipient, boolean isACLOrOwnerEmail) {
		// Every exception is caught below, so one bad address or failed send does not stop mail to
		// later recipients.
		LoggerConstants.DEFAULT_LOGGER.info("Sending report to {}.", emailRecipient);
		RFC822Recipient recipientAddress = null;

		try {
			// Set the sender address in the e-mail message to one that was supplied in the report configuration; if no
			// value was supplied, then set it to the default for the supplied recipient's domain
			recipientAddress = new RFC822Recipient(emailRecipient);
			// Reassigning messageSender affects only this call; every recipient without a
			// configured sender gets an address derived from its own domain.
			if (reportConfig.getEmailSender() == null) {
				// Set the sender address  with environmental variable if possible.
				messageSender = intuitSenderAddress(oem, recipientAddress);
			}

			// Stays null when no send branch matches, which is logged as a problem. Only SMTP
			// codes 200 to 299 count as delivered.
			SMTPResponse response = null;

			// Send the message differently depending on certain configuration options:
			if (reportConfig.getSendEmailLinkForAcl() && isACLOrOwnerEmail || reportConfig.getSendEmailLinkForOwner() && isACLOrOwnerEmail) {
				response = smtpClient.sendMessage(messageSender, recipientAddress, emailSubject, emailContent);
			} else if(
				(reportConfig.getSendEmailAttachment() && !isACLOrOwnerEmail) || // Send as zip file and send attachment file.
				(reportConfig.getZipAttachments() && !isACLOrOwnerEmail) ||
				(reportConfig.getSendEmailAttachmentForAcl() && isACLOrOwnerEmail) ||
				(reportConfig.getZipAttachmentsForAcl() && isACLOrOwnerEmail) ||
				(reportConfig.getSendEmailAttachmentForOwner() && isACLOrOwnerEmail) ||
				(reportConfig.getZipAttachmentsForOwner() && isACLOrOwnerEmail)) {
				// The null response is passed in and returned unchanged when no attachment branch
				// applies.
				response = sendEmailForZipAndFile(reportConfig, reportID, rootDirectory, messageSender, smtpClient, response, emailContent, emailSubject, isACLOrOwnerEmail, recipientAddress);
			}

			// Log the SMTP response from the SMTP server or log an error message to the system log file.
			if(response == null) {
				LoggerConstants.DEFAULT_LOGGER.warn("Problem while sending mail to {}.", recipientAddress);
			} else if (response.getCode() < 200 || response.getCode() > 299) {
				LoggerConstants.DEFAULT_LOGGER.warn("Problem while sending mail to " + recipientAddress + ": " + response.getRawText());
			} else {
				LoggerConstants.DEFAULT_LOGGER.info("Delivered mail to " + recipientAddress + ": " + response.getRawText());
			}
		} catch (Exception e) {
			LoggerConstants.DEFAULT_LOGGER.warn("Problem while sending mail to " + ((recipientAddress == null) ? emailRecipient : recipientAddress) + ".", e);
		}
	}

	private static RFC822Recipient intuitSenderAddress(OEMConfig oem, RFC822Recipient recipientAddress) {
		String reportSender = oem.getReportSenderEmailName();
		if (reportSender.contains("@") && !reportSender.endsWith("@")) {
			return new RFC822Recipient(reportSender);
		} else if (reportSender.endsWith("@")) {
			return new RFC822Recipient(reportSender + recipientAddress.getDomain());
		} else {
			return new RFC822Recipient(reportSender + "@" + recipientAddress.getDomain());
		}
	}

	private static SMTPResponse sendEmailForZipAndFile(ReportConfig reportConfig, ReportID reportID, File rootDirectory, RFC822Recipient messageSender, SMTPClient smtpClient, SMTPResponse response, String emailContent, String emailSubject, boolean isACLOrOwnerEmail, RFC822Recipient recipientAddress) throws IOException, FileNotFoundException {
		// The response is returned unchanged when there is no report ID or the report directory is
		// empty or cannot be listed.
		File[] attachments = null;
		if (reportID != null) {
			final File reportDirectory = ReportCreationContext.getReportOutputDir(rootDirectory, reportID);
			File[] reportFiles = reportDirectory.listFiles();
			if(reportFiles != null && reportFiles.length > 0) {
				// File flags are checked before zip flags, so a group with both set receives the
				// individual files.
				if ((reportConfig.getSendEmailAttachment() && !isACLOrOwnerEmail)
					|| (reportConfig.getSendEmailAttachmentForAcl() && isACLOrOwnerEmail)
					|| (reportConfig.getSendEmailAttachmentForOwner() && isACLOrOwnerEmail)) {
					ArrayList<File> reportFileList = new ArrayList<File>();
					for (File file : reportFiles) {
						// A report.zip left in the directory is excluded, so individual-file mail
						// never carries the archive.
						if (!file.getName().equals(ZIP_FILE)) {
							reportFileList.add(file);
						}
					}

					attachments = new File[reportFileList.size()];
					reportFileList.toArray(attachments);
					response = sendAttachment(messageSender, smtpClient, emailContent, emailSubject, recipientAddress,
							attachments);
				} else if((reportConfig.getZipAttachments() && !isACLOrOwnerEmail)// Send zip file.
						|| (reportConfig.getZipAttachmentsForAcl() && isACLOrOwnerEmail)
						|| (reportConfig.getZipAttachmentsForOwner() && isACLOrOwnerEmail)){
					// The archive is created inside the report directory; distributeReport deletes
					// it again after sending.
					response = sendAttachment(messageSender, smtpClient, emailContent, emailSubject,
							recipientAddress, new File[]{zipReportFiles(reportFiles, reportDirectory)});
				}
			}
		}
		return response;
	}

	private static File zipReportFiles(File[] sourceFiles, File outputPath) throws IOException, FileNotFoundException {
		File reportZip = new File(outputPath, ZIP_FILE);
        // try-with-resources closes the archive stream even when adding entries fails.
        try(ZipOutputStream zipFile = new ZipOutputStream(new FileOutputStream(reportZip))) {
			zipContents(sourceFiles, "", reportZip, zipFile);
		}

		return reportZip;
	}

	private static void zipContents(File[] sourceFiles, String zipPath, File reportZip, ZipOutputStream zipFile) {
		// Zip up all of the files, descending into directories
		for(int i = 0; i < sourceFiles.length; i++) {
			File file = sourceFiles[i];
			// A report.zip left over from earlier sits in the same directory as the sources, and
			// adding it would make the archive try to contain itself.
			if(file.equals(reportZip)) {
				// Do not add report.zip to itself!
				LoggerConstants.DEFAULT_LOGGER.info("Refusing to add " + file.getName() + " to itself.");

				continue;
			}

			try {
				String zipDirectory = "";

				if(!Strings.isNullOrEmpty(zipPath)) {
					// Entry names join nested directories with File.separator; a.html inside img
					// becomes img/a.html where the separator is a slash.
					zipDirectory = zipPath + File.separator;
				}

				if(file.isDirectory()) {
					String subDirectory = zipDirectory + file.getName();
					// If listFiles returns null, the resulting exception is caught below, so only
					// that directory is left out.
					zipContents(file.listFiles(), subDirectory, reportZip, zipFile);
				} else {
					zipFile.putNextEntry(new ZipEntry(zipDirectory + file.getName()));
					IOTools.pipeFile(file, zipFile);
				}

				// ZipOutputStream.closeEntry does nothing when no entry is open, which covers the
				// directory branch.
				zipFile.closeEntry();
			} catch (Throwable t) {
				// A failing file is logged and skipped, so the archive still holds every other
				// file.
				LoggerConstants.DEFAULT_LOGGER.warn("Failed to add " + file.getName() + " to " + ZIP_FILE + ".", t);
			}
		}
	}

	private static SMTPResponse sendAttachment(RFC822Recipient messageSender, SMTPClient smtpClient, String emailContent, String emailSubject, RFC822Recipient recipientAddress, File[] attachments) throws IOException {
		// Guesses one MIME type per attachment, falling back to application/octet-stream; null
		// attachments give an empty type array.
		String[] attachmentTypes = new String[attachments == null ? 0 : attachments.length];
		for(int i = 0; i < attachmentTypes.length; i++) {
			attachmentTypes[i] = MimeUtils.guessMimeType(attachments[i], "application/octet-stream");
		}
		return smtpClient.sendMessageAndFiles(messageSender, recipientAddress, emailSubject, emailContent, attachments, attachmentTypes);
	}

	/**
	 * Copy files from the default report generation directory to the location
	 * specified in the report task config.
	 * 
	 * @param reportCreationContext The report data in the report generation directory.
	 */
	@SuppressWarnings("ConstantConditions")
	private void storeReportCopy(IReportCreationContext reportCreationContext) {
        ReportConfig config = reportCreationContext.getReportConfig();
		// Both store flags must be set; the owner's display name is preferred, with the login as
		// fallback.
		if (!config.getStoreCopyOnServer() || !config.getStoreOnServer()) { return; }

        String owner = config.getOwnerName() == null ? config.getOwnerLogin() : config.getOwnerName();
		if (owner == null) {
			LoggerConstants.DEFAULT_LOGGER.error("Error while copying reports to user directory - unable retrieve owner name");
			return;
		}

        try {
            // The owner name is passed through getSafeFileName before it becomes the directory
            // name under the copy root.
            File userReportDirectory = new File(m_reportCopyDirectory, com.belbeno.io.files.Files.getSafeFileName(owner));
			ReportID reportID = reportCreationContext.getGeneratedReportID();
            String storeLocation = config.getExporterConfig().getProperty("reportCopyLocation");
			if (storeLocation == null || reportID == null) { return; }

			// The copy location may refer to report_name, date (yyyy-MM-dd) and time (HH-mm-ss),
			// all taken from a single Date so date and time agree.
			Map<String, String> variables = new HashMap<>(3);
			Date currentDate = new Date();
			variables.put(REPORT_NAME_KEY, com.belbeno.io.files.Files.getSafeFileName(reportCreationContext.getReportName()));
			variables.put(DATE_KEY, STORE_DATE_FORMAT.format(currentDate));
			variables.put(TIME_KEY, TIME_FORMAT.format(currentDate));
			File destinationDirectory = new File(userReportDirectory, StringUtils.expandVariables(storeLocation, variables));

            // The destination must be under the owner's directory or be that directory itself; the
            // canonical comparison admits the second case.
            if (IOTools.notUnder(destinationDirectory.toPath(), userReportDirectory.toPath()) && !destinationDirectory.getCanonicalFile().equals(userReportDirectory.getCanonicalFile())) {
                throw new IOException("Invalid destination path (Destination file [" + destinationDirectory.getAbsolutePath() + "] is not under user's base report directory [" + userReportDirectory.getAbsolutePath() + "]).");
            } else if(!destinationDirectory.mkdirs()) {
				LoggerConstants.DEFAULT_LOGGER.debug("Failed to create report destination directory {}", destinationDirectory.getAbsolutePath());
			}

			LoggerConstants.DEFAULT_LOGGER.info("Storing a copy of the report files in {}", destinationDirectory.getAbsolutePath());
			ReportConfigID configID = config.getID();
			// Sources are listed from the report directory that ReportPathAssembler derives from
			// the silo, configuration and report IDs.
			List<Path> files = IOTools.listFiles(ReportPathAssembler.getReportDir(m_reportRootDirectory.toPath(), configID.getSiloID(), configID, reportID));
			for (Path file : files) {
				File destinationFile = new File(destinationDirectory, file.getFileName().toString());
				// A zero-byte copy is logged but does not stop the remaining files.
				if(IOTools.copyFile(file.toFile(), destinationFile, true) == 0) {
					LoggerConstants.DEFAULT_LOGGER.info("Copied 0 bytes for report file - source {}, destination {}", file, destinationFile.getAbsoluteFile());
				}
			}
		} catch (Exception e) {
			LoggerConstants.DEFAULT_LOGGER.error("Error while copying reports to user directory", e);
		}
	}

	/**
	 * This method takes a given report configuration, and generates a report with that config. It returns the task
	 * generating the report.
	 * 
	 * @param reportConfig The configuration for the said report.
	 * @return The task generating the report
	 * @throws ReportServiceException Thrown when the report cannot currently be generated.
	 */
	private ReportGenerationTask generate(ReportConfig reportConfig) throws ReportServiceException {
		String reportLogInformation = LogUtils.forReport(reportConfig);
		
		LoggerConstants.DEFAULT_LOGGER.debug(LogUtils.format("Loading report definition.", reportLogInformation));
        // prepareReport creates the repository record, so each call produces a new report ID even
        // when generation later fails.
        final IReportCreationContext preGenerationContext = prepareReport(reportConfig);
		final ReportID reportID = preGenerationContext.getGeneratedReportID();

		ReportGenerationTask task = new ReportGenerationTask(reportLogInformation, reportConfig.getID().getSiloID(), preGenerationContext) {
			@Override
			public void done() {
				final ReportConfig reportConfig = preGenerationContext.getReportConfig();
				// UNKNOWN remains only if get returns without a result and without throwing.
				ReportStatus status = ReportStatus.UNKNOWN;
				IReportCreationContext postGenerationContext = null;
				try {
					// The exception type chooses the status: interruption gives ABORTED, execution
					// failure gives FAILED, and cancellation gives the status passed to cancel.
					postGenerationContext = get();
				} catch (InterruptedException e) {
					status = ReportStatus.ABORTED;
					LoggerConstants.DEFAULT_LOGGER.error(LogUtils.format("Report generation cancelled.", LogUtils.forReport(reportConfig)));
				} catch (CancellationException e) {
					Pair<ReportStatus, String> cancelInfo = getCancelInfo();
					status = cancelInfo.getA();
					LoggerConstants.DEFAULT_LOGGER.error(LogUtils.format(cancelInfo.getB(), LogUtils.forReport(reportConfig)));
				} catch (ExecutionException e) {
					status = ReportStatus.FAILED;
					LoggerConstants.DEFAULT_LOGGER.error(LogUtils.format("Report generation failed.", LogUtils.forReport(reportConfig)));
				}

				// Ad hoc reports are not distributed, copied or status-updated; the task is only
				// cleaned up.
				if (reportConfig.isAdHoc()) {
					finalizeTaskAndContext(reportID, preGenerationContext);
					return;
				}

				final Path reportFile = preGenerationContext.getReportFile();
				// Size is read before the compression call, so the cached size is that of the
				// uncompressed report file.
				final long filesizeBytes = IOTools.getSize(reportFile);

				if (postGenerationContext != null) {
					status = ReportStatus.GENERATED;
					distributeReport(postGenerationContext);
					storeReportCopy(postGenerationContext);

					// Compress report in background thread
					ReportService.compressReport(reportFile);
				} else {
					try { // Don't leave orphaned files around if report generation failed
						// Failure removes the report file's whole parent directory.
						IOTools.deleteDirectory(reportFile.getParent());
					} catch (IOException e) {
						LoggerConstants.DEFAULT_LOGGER.warn("Unable to clean up {} after unsuccessful report generation.", reportFile.getParent(), e);
					}
				}

				try {
					ReportConfigID reportConfigID = reportConfig.getID();
					ReportRepository reportRepo = createReportRepository(reportConfigID.getSiloID());
					boolean isUpdated = reportRepo.updateReportStatus(reportConfigID, reportID, status);
					if (isUpdated) {
						LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Updated report status to {}.", LogUtils.forReport(reportConfig)), status);
					} else {
						LoggerConstants.DEFAULT_LOGGER.warn(LogUtils.format("Could not update report status to {}.", LogUtils.forReport(reportConfig)), status);
					}

					// Size is cached only for generated reports, because failed ones no longer
					// have files.
					if (status == ReportStatus.GENERATED) {
						reportRepo.cacheReportSize(reportConfigID, reportID, filesizeBytes);
					}
				} catch (ReportServiceException e) {
					// The finally block still runs, so the map entry is removed and the context
					// closed even when the status update fails.
					throw new RuntimeException(e);
				} finally {
					finalizeTaskAndContext(reportID, preGenerationContext);
				}
			}

			private void finalizeTaskAndContext(ReportID id, IReportCreationContext context) {
				// Removing the entry ends isReportGenerating and makes the report ineligible for
				// memory-pressure cancellation.
				m_reportTaskMap.remove(id);

				// Stops the timer started with true in generate, then releases the context.
				context.clock(context.getReportName(), false);
				context.close();
			}
        };
    
        // The entry is added before execute, so done can never try to remove it before it exists.
        m_reportTaskMap.put(reportID, new Pair<>(task, System.currentTimeMillis()));
        preGenerationContext.clock(preGenerationContext.getReportName(), true);
		m_taskExecutor.execute(task);
        return task;
    }

    /**
     *  This method checks to see if the provided report configuration contains any formats that
     *  are restricted. If it does, it will throw a report service exception.
     *
     * @param reportConfig Tne report configuration.
     * @throws ReportServiceException If the report configuration has a restricted format or restricted section.
     */
    private static void checkReportConfigFormat(ReportConfig reportConfig, ReportRepository reportRepository) throws ReportServiceException {
        // The repository supplies the list of restricted formats.
        if (reportConfig.containsFormat(reportRepository.getRestrictedReportFormats())) {
            throw new ReportServiceException("The report config " + reportConfig.getID() + " contains a restricted report format.", ReportServiceException.ErrorCode.RESTRICTED_FORMAT);
		}

        // A template with an RTF-restricted section can only be exported as RTF; any other format
        // is refused.
        if (reportConfig.getExporterConfig().getFormat() != ReportFormat.RTF && reportConfig.getTemplate().containsRTFRestrictedSection()) {
            throw new ReportServiceException("The report template " + reportConfig.getTemplate().getID() + " requires the report to be rtf.", ReportServiceException.ErrorCode.PCI_FORMAT);
        }
    }

	/**
	 *  Utility method for checking that the current report thread has not been interrupted. If interrupted, aborts the
	 *  report generation.
	 *
	 * @throws ReportInterruptException If the current thread is interrupted.
	 */
    public static void checkInterrupted() throws ReportInterruptException {
        // isInterrupted leaves the flag set, so later checks on the same thread fail as well.
        if (Thread.currentThread().isInterrupted()) {
            throw new ReportInterruptException("Report generation interrupted.", new InterruptedException());
        }
    }

	/**
	 * This method creates an instance/connection to the report repository.
	 *
	 * @param reportSiloID silo id used.
	 * @return a new connection to the report repository.
	 * @throws ReportServiceException With what caused the failure in an inner exception.
	 */
	protected ReportRepository createReportRepository(SiloID reportSiloID) throws ReportServiceException {
		// Builds a new repository on every call, sharing one silo data source with its template
		// repository and acting as the system user.
		SiloDataSource dataSource = null;

		try {
			dataSource = DBManager.getSiloDataSource(reportSiloID);
			StaticSiloIDProvider siloIDProvider = new StaticSiloIDProvider(reportSiloID);
			StaticUserIDProvider userIDProvider = new StaticUserIDProvider(SystemUserID.SYSTEM_USER_ID);
            ReportTemplateRepository reportTemplateRepository = new ReportTemplateRepository();
            reportTemplateRepository.setDataSource(dataSource);
            reportTemplateRepository.setQueries(m_reportTemplateRepositoryQueries);
            ReportRepository reportRepository = new ReportRepository();
			reportRepository.setDataSource(dataSource);
			reportRepository.setQueries(m_reportRepositoryQueries);
			reportRepository.setSiloIDProvider(siloIDProvider);
			reportRepository.setReportRootDirectory(m_reportRootDirectory);
			reportRepository.setUserIDProvider(userIDProvider);
            reportRepository.setReportTemplateRepository(reportTemplateRepository);
			reportRepository.setOemConfigProvider(m_oemConfigProvider);
			return reportRepository;
		} catch (SQLException e) {
			// Failure to obtain the silo data source is wrapped with the GENERATION error code.
			throw new ReportServiceException("Unable to create a report repository for report generation.", ReportServiceException.ErrorCode.GENERATION, e);
		}
	}

	/**
	 * Returns Email recipients of the reports.
	 * 
	 * @param reportConfig Report configuration of the report
	 * @return A collection of recipients to receive the report.
	 * @throws ReportServiceException When there was an internal error (database most likely).
	 */
	private Collection<String> getRecipientEmails(ReportConfig reportConfig) throws ReportServiceException {
		final ReportConfigID configId = reportConfig.getID();
		// A HashSet, so an authorized user who is also listed explicitly is mailed only once.
		final Collection<String> recipientEmails = new HashSet<>();

		// Only attachment or zip delivery has general recipients; otherwise the set stays empty
		// and that group gets no mail.
		if (reportConfig.getSendEmailAttachment() || reportConfig.getZipAttachments()) {
			if (reportConfig.getSendToAllAuthorizedUsers()) {
				LoggerConstants.DEFAULT_LOGGER.debug("Looking up authorized users to retrieve report email.");
				ReportRepository repo = createReportRepository(configId.getSiloID());
				recipientEmails.addAll(repo.getScopeAuthorizedRecipients(configId));

				// With no authorized users found, only the explicitly listed recipients get the
				// report.
				if (recipientEmails.size() == 0) { // Silently notify the admin that automatically distributing reports won't happen since there are no all-access users
					LoggerConstants.DEFAULT_LOGGER.debug("The report will only be sent to users explicitly listed in the report configuration.");
				}
			}

			for (String recipient : reportConfig.getRecipients()) {
				recipientEmails.add(recipient);
			}
		}

		return recipientEmails;
	}

	/**
	 * The format of the date when storing copies of reports
	 */
	static final DateFormat STORE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * The format of the time when storing copies of reports
	 */
	static final DateFormat TIME_FORMAT = new SimpleDateFormat("HH-mm-ss");
	/**
	 * The key for the report name
	 */
	static final String REPORT_NAME_KEY = "report_name";
	/**
	 * The key for the date
	 */
	static final String DATE_KEY = "date";
	/**
	 * The key for the time
	 */
	static final String TIME_KEY = "time";
	/**
	 * If there are more than one file to be sent, all files are zipped to this file.
	 */
	private static final String ZIP_FILE = "report.zip";
	/**
	 * The system property holding the timeout to wait for an asset collection to finish updating.
	 */
	private static final String COLLECTION_UPDATE_TIMEOUT_PROPERTY_NAME = "com.belbeno.nexpose.reportGenerator.assetCollectionUpdateTimeout";
	private static final int COLLECTION_UPDATE_MINIMUM_TIMEOUT = 1_000; // 1 second
	private static final int COLLECTION_UPDATE_MAXIMUM_TIMEOUT = 1_000 * 60 * 60; // 1 hour
	private static final int COLLECTION_UPDATE_DEFAULT_TIMEOUT = 90_000; // 90 seconds

	/**
	 * Read once at class load from the system property; the minimum, maximum and default above are
	 * passed to PropertyUtils.getInteger, and the result is used as milliseconds.
	 */
	private static final long COLLECTION_UPDATE_TIMEOUT = PropertyUtils.getInteger(COLLECTION_UPDATE_TIMEOUT_PROPERTY_NAME, COLLECTION_UPDATE_MINIMUM_TIMEOUT, COLLECTION_UPDATE_MAXIMUM_TIMEOUT, COLLECTION_UPDATE_DEFAULT_TIMEOUT, LoggerConstants.DEFAULT_LOGGER_LOGSINK);

}
