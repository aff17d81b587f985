/*
 * Generates a Jasper report in PDF, RTF or HTML for one report configuration and writes it under
 * the generated report's output directory. generateReport first builds a specification holding the
 * format, template root, output path, parameters, locale and time zone. It then loads the
 * template, reads the data model version from its manifest, and opens a connection to the
 * configuration's silo. A reporting data model is prepared on that connection, the engine runs
 * against the connection the preparation returns, and the database search path is restored
 * afterwards. Template parameters depend on the template ID: remediation templates get a solution
 * count and sort order, and trend-style templates get a date range and interval.
 */
package com.belbeno.nexpose.report.custom;

import com.belbeno.db.postgres.Postgres;
import com.belbeno.db.postgres.SearchPath;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.nsc.report.ReportID;
import com.belbeno.nex.nsc.report.ReportTemplateID;
import com.belbeno.nex.nsc.report.jasper.FileSystemVirtualizerProvider;
import com.belbeno.nex.nsc.report.jasper.JasperReportEngine;
import com.belbeno.nex.nsc.report.jasper.JasperReportFormat;
import com.belbeno.nex.nsc.report.jasper.JasperReportSpecification;
import com.belbeno.nex.nsc.report.jasper.template.IJasperReportTemplate;
import com.belbeno.nex.nsc.report.jasper.template.JasperFileReportTemplate;
import com.belbeno.nex.system.db.schema.rdm.ReportingDataModelVersion;
import com.belbeno.nexpose.content.service.IContentServiceRegistry;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.oem.OEMConfig;
import com.belbeno.nexpose.report.BuiltinReportTemplates;
import com.belbeno.nexpose.report.IReportCreationContext;
import com.belbeno.nexpose.report.NSCLocator;
import com.belbeno.nexpose.report.ReportConfig;
import com.belbeno.nexpose.report.ReportCreationContext;
import com.belbeno.nexpose.report.ReportException;
import com.belbeno.nexpose.report.ReportFormat;
import com.belbeno.nexpose.report.ReportGenerator;
import com.belbeno.nexpose.report.repo.ReportTemplateFileRepository;
import com.belbeno.nexpose.report.repo.ReportTemplateRepositoryException;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.sql.DataSource;

/**
 * Generates and stores a Jasper report.
 */
public class JasperReportCreationContext extends ReportCreationContext implements IReportCreationContext
{
	protected String				m_includeSolutions	= "TRUE";
	/**
	 * Taken from the configuration at construction; it is returned as both the report name and the
	 * short summary, and passed to the template as REPORT_NAME.
	 */
	protected String				m_reportName;

	/**
	 * Constructor.
	 * 
	 * @param reportConfig the associated reportConfig
	 * @param generatedId the ID of the generated report
	 * @param outputDir the output directory of the report
	 */
	public JasperReportCreationContext(ReportConfig reportConfig, ReportID generatedId, File outputDir, NSCLocator nsc,
			OEMConfig oemConfig, IContentServiceRegistry contentServiceRegistry)
	{
		super(reportConfig, outputDir, nsc, oemConfig, contentServiceRegistry);
		m_reportName = reportConfig.getName();
		// This inherited ID names the per-report output directory, and its number is passed to the
		// data model builder.
		m_generatedID = generatedId;
	}

	@Override
	public void generateReport() throws Exception
	{
		long startTime = System.currentTimeMillis();
		LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Generating report.", LogUtils.forReport(m_reportConfig)));

		// The resource directory sits beside the NSC root's parent; for a root of /opt/x/nsc it
		// becomes /opt/x/shared/resources/reports.
		String reportResourcePath = m_nsc.getRootDir().getParent() + File.separator + "shared" + File.separator
				+ "resources" + File.separator + "reports";
		FileSystemVirtualizerProvider virtualizerProvider = new FileSystemVirtualizerProvider(reportResourcePath);

		// Read in the report specification.
		JasperReportSpecification reportSpecification = createReportSpecification();

		// Read the template.
		IJasperReportTemplate reportTemplate = new JasperFileReportTemplate(
				reportSpecification.getID(),
				new File(new File(reportSpecification.getReportRootLocation()), reportSpecification.getID().getID()));

		// Create the engine.
		JasperReportEngine jasperReportEngine = new JasperReportEngine(virtualizerProvider, reportTemplate);

		// Parse and create the reporting data model.
		ReportingDataModelVersion rdmVersion = ReportingDataModelVersion.fromString(reportTemplate.getManifest()
				.getDataModelVersion().trim());

		// The template's query files are handed to the data model builder so the model can be
		// prepared for them.
		Collection jasperQueryFiles = reportTemplate.getQueries();

		// The connection belongs to the configuration's silo and stays open until model
		// preparation and generation both finish.
		try (Connection connection = ((DataSource) DBManager.getSiloDataSource(m_reportConfig.getID().getSiloID())).getConnection())
		{
			// The builder receives the generated report ID as a decimal string.
			String generatedID = Integer.toString(m_generatedID.getID());

			try (ReportingDataModelBuilder reportingDataModel = new ReportingDataModelBuilder(m_reportConfig, generatedID, m_contentServiceRegistry,jasperQueryFiles))
			{
				// The search path is captured before preparation so the finally block below can
				// put it back after generation, whether or not the engine succeeds.
				SearchPath checkPointSearchPath = Postgres.getSearchPath(connection);
				LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format(
						"Preparing the reporting data model version {}.", LogUtils.forReport(m_reportConfig)),
						rdmVersion);
				// The engine runs on the connection returned by preparation, which is closed when
				// this block exits.
				try (Connection modelConnection = reportingDataModel.prepareReportingDataModel(connection, rdmVersion))
				{
					try
					{
						LoggerConstants.DEFAULT_LOGGER.info(
								LogUtils.format("Finished preparing the reporting data model version {}.",
										LogUtils.forReport(m_reportConfig), LogUtils.withTime(startTime)),
								rdmVersion);

						// This is the last cancellation check before the engine starts.
						ReportGenerator.checkInterrupted();

						// Set up the report specification.
						reportSpecification.setReportConnection(modelConnection);

						// Finally, let it rip.
						jasperReportEngine.generate(reportSpecification);

						LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Finished generating report.",
								LogUtils.forReport(m_reportConfig),
								LogUtils.withTime(startTime, System.currentTimeMillis())));
					}
					finally
					{
						// The search path captured from the silo connection is restored on the
						// model connection.
						Postgres.setSearchPath(modelConnection, checkPointSearchPath);
					}
				}
			}
		}
	}

	/**
	 * Returns the name of the report.
	 * @return the name of the report
	 */
	@Override
	public String getReportName()
	{
		return m_reportName;
	}

	@Override
	public String getShortReportSummary() throws ReportException
	{
		return m_reportName;
	}

	/**
	 * Nothing is released here because every connection and builder is scoped inside
	 * generateReport.
	 */
	@Override
	public void close()
	{
	}

	/**
	 * Setup the output folder, template folder and template file name.
	 *
	 * @return the filled and ready ReportSpecification
	 * @throws ReportException thrown in case of an exception
	 */
	private JasperReportSpecification createReportSpecification() throws ReportException, IOException
	{
		// ID
		ReportTemplateID templateId = m_reportConfig.getTemplate().getID();
		JasperReportSpecification reportSpecification = new JasperReportSpecification(templateId);

		// Always virtualized
		reportSpecification.setVirtualized(true);

		ReportFormat format = m_reportConfig.getExporterConfig().getFormat();
		JasperReportFormat jasperReportFormat = null;
		// Only PDF, RTF and HTML map to Jasper formats; any other format is logged and rejected
		// before the template repository is touched.
		switch (format)
		{
			case PDF:
				jasperReportFormat = JasperReportFormat.PDF;
				break;
			case RTF:
				jasperReportFormat = JasperReportFormat.RTF;
				break;
			case HTML:
				jasperReportFormat = JasperReportFormat.HTML;
				break;
			default:
				LoggerConstants.DEFAULT_LOGGER.error(
						LogUtils.format("Jasper Reports encountered unsupported format"),
						LogUtils.forReport(m_reportConfig));
				throw new ReportException("ReportEngine encountered unsupported format: " + format.name());
		}

		reportSpecification.setReportFormat(jasperReportFormat);

		try
		{
			// Templates live under shared/reportTemplates beside the NSC root's parent, and their
			// resources sit in a JasperReports folder inside the directory resolved for this silo
			// and template.
			File rootDir = new File(m_nsc.getRootDir().getParentFile(), "shared");
			File reportTemplateDir = new File(rootDir, "reportTemplates");

			// Try to locate the root directory for the template resources. 
			try (ReportTemplateFileRepository reportTemplateFileRepo = new ReportTemplateFileRepository(reportTemplateDir))
			{
				File templateResourceDirectory = reportTemplateFileRepo.getTemplateResourceDirectory(
					m_reportConfig.getID().getSiloID(), templateId);
				reportSpecification.setReportRootLocation(new File(templateResourceDirectory, "JasperReports")
						.getPath());
			}
		}
		catch (ReportTemplateRepositoryException e)
		{
			// A repository failure surfaces as a ReportException, so a missing template root stops
			// generation.
			throw new ReportException("Failed to locate template root directory.", e);
		}

		File reportOutputDir = getReportOutputDir(m_outputDir, m_generatedID);
		// The output path joins the generated report's directory with the format's default file
		// name.
		reportSpecification.setReportOutputLocation(reportOutputDir.getAbsolutePath() + File.separator
				+ m_reportConfig.getExporterConfig().getFormat().getDefaultFileName());

		//parameters for the report
		reportSpecification.setPassedParams(getParametersForTemplate(templateId));

		reportSpecification.setReportLocale(getReportLocale());
		// Time zone IDs that Java does not recognise fall back to GMT.
		reportSpecification.setTimeZone(TimeZone.getTimeZone(m_reportConfig.getTimezone()));

		return reportSpecification;
	}

	/**
	 * Get all the report parameters based on report template type
	 *
	 * @return map of all report parameter keys and their values
	 */
	private Map<String, Object> getParametersForTemplate(ReportTemplateID templateId)
	{
		Map<String, Object> reportParams = new HashMap<String, Object>();
		// REPORT_NAME is always set; the other keys depend on which template group the ID matches,
		// and other templates get nothing more.
		reportParams.put("REPORT_NAME", m_reportName);

		if (templateId.equals(BuiltinReportTemplates.PRIORITIZED_REMEDIATIONS_ID)
				|| templateId.equals(BuiltinReportTemplates.PRIORITIZED_REMEDIATIONS_WITH_DETAILS_ID)
				|| templateId.equals(BuiltinReportTemplates.TOP_POLICY_REMEDIATIONS_ID)
				|| templateId.equals(BuiltinReportTemplates.TOP_POLICY_REMEDIATIONS_WITH_DETAILS_ID))
		{
			// A missing or non-numeric "no-of-solution" value makes parseInt throw, which aborts
			// building the specification.
			reportParams.put("NUMBER_OF_SOLUTIONS", Integer.parseInt(m_reportConfig.getParameter("no-of-solution")));
			reportParams.put("SORT_BY", m_reportConfig.getParameter("sort-by-remediation"));
		}
		else if (templateId.equals(BuiltinReportTemplates.VULNERABILITY_TRENDS_ID)
				|| templateId.equals(BuiltinReportTemplates.VULNERABILITY_EXCEPTIONS_ID)
				|| templateId.equals(BuiltinReportTemplates.DISCOVERED_ASSETS_ID))
		{
			// Determine the start date, end date, interval, and interval type from the date range.
			String trendStartDate = "";
			String trendEndDate;
			String trendInterval = "";
			String trendIntervalType = "";
			String range = m_reportConfig.getParameter("trend-date-range"); // "one-year"

			SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
			Calendar calendar = Calendar.getInstance();
			// The end date defaults to today in MM/dd/yyyy; only the custom range can replace it.
			trendEndDate = dateFormat.format(calendar.getTime());

			// A range value that matches no case leaves the start date, interval and interval type
			// empty.
			switch (range)
			{
				case "one-year":
					// For one-year, the start is twelve months before today and the interval
					// becomes "1 month".
					calendar.add(Calendar.MONTH, -12);
					trendStartDate = dateFormat.format(calendar.getTime());
					trendInterval = "1";
					trendIntervalType = "month";
					break;

				case "six-months":
					// For six-months, the start is six months back and the interval becomes "2
					// weeks".
					calendar.add(Calendar.MONTH, -6);
					trendStartDate = dateFormat.format(calendar.getTime());
					trendInterval = "2";
					trendIntervalType = "weeks";
					break;

				case "three-months":
					// For three-months, the start is three months back and the interval becomes "1
					// week".
					calendar.add(Calendar.MONTH, -3);
					trendStartDate = dateFormat.format(calendar.getTime());
					trendInterval = "1";
					trendIntervalType = "week";
					break;

				case "one-month":
					// For one-month, the start is one month back and the interval becomes "2
					// days".
					calendar.add(Calendar.MONTH, -1);
					trendStartDate = dateFormat.format(calendar.getTime());
					trendInterval = "2";
					trendIntervalType = "days";
					break;

				case "custom":
					// Custom dates and interval are passed through without format checks, and an
					// empty end date keeps today as the end.
					trendStartDate = m_reportConfig.getParameter("trend-start-date");
					String custom_trendEndDate = m_reportConfig.getParameter("trend-end-date");
					if (!custom_trendEndDate.isEmpty())
						trendEndDate = custom_trendEndDate;
					trendInterval = m_reportConfig.getParameter("trend-interval");
					trendIntervalType = m_reportConfig.getParameter("trend-interval-type");
					break;
			}

			reportParams.put("TREND_START_DATE", trendStartDate);
			reportParams.put("TREND_END_DATE", trendEndDate);
			// The interval and its type are joined with one space, so "2" and "weeks" give "2
			// weeks", and an unmatched range gives just " ".
			reportParams.put("TREND_INTERVAL", trendInterval + ' ' + trendIntervalType);
		}
		return reportParams;
	}
}
