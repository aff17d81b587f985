/*
 * Builds console diagnostics text and support zip packages on top of `Support`.
 * `reportDiagnostics` concatenates several text sections: the base report, each diagnostic's
 * results, the schedule, every site's config exported inside the silo, the bin and lib listings,
 * database activity and a task summary. `createSupportPackage` writes most of those sections to
 * the log line by line, then adds log directories, selected database files, template directories,
 * licenses, the update table and NSE logs. `createScanLogPackage` builds a smaller package holding
 * one scan's log folder plus caller-supplied properties. Both delete the package file and rethrow
 * on `IOException` or `RuntimeException`. Most paths are resolved against the parent of
 * `NSC.getRootDir()`, while a few are relative to the working directory.
 */
package com.belbeno.nexpose.nsc;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;

import com.belbeno.doc.PlainTextExporter;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.cmd.CommandExecutionException;
import com.belbeno.nexpose.diagnostics.Diagnostics;
import com.belbeno.nexpose.diagnostics.DiagnosticsException;
import com.belbeno.nexpose.diagnostics.DiagnosticsManager;
import com.belbeno.nexpose.diagnostics.DiagnosticsResults;
import com.belbeno.nexpose.diagnostics.IDiagTestResult;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.nsc.console.ShowDatabaseActivityCommand;
import com.belbeno.nexpose.nsc.console.TaskSummaryCommand;
import com.belbeno.nexpose.scan.RunnableScanConfigWebAppAuthInfoExporter;
import com.belbeno.nexpose.scan.SiloScanID;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteConfig;
import com.belbeno.nexpose.site.SiteConfigExporter;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.nexpose.site.SiteWizardCredentialExporter;
import com.belbeno.support.ISupportPackage;
import com.belbeno.support.Support;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Runs diagnostics, producing a report about the configuration of the system.
 */
public class NSCSupport extends Support
{

	/**
	 * Silo that diagnostics and site exports run against; the constructor replaces the default
	 * with its required argument.
	 */
	protected SiloID m_siloID = SiloID.DEFAULT_SILO_ID;

	public NSCSupport(SiloID siloID)
	{
		m_packageName = "support_console.zip";

		if (siloID == null)
			throw new IllegalArgumentException("SiloID cannot be null");
		m_siloID = siloID;

		try
		{
			// If the root directory can't be found, only a warning is logged and construction
			// still succeeds, leaving the inherited log directory value in place.
			m_mainLogDirectory = new File(getRootDirectory().getParentFile(), ISupportConstants.NSC_LOG_DIR);
		}
		catch (IOException e)
		{
			DEFAULT_LOGGER.warn("Couldn't find root directory to send support package.");
		}
	}

	@Override
	public String reportDiagnostics()
	{
		StringBuilder sb = new StringBuilder();
		// Sections appear in this fixed order; `getScanConfigs`, `getNSCDirInformation` and
		// `getTaskSummary` turn their own failures into note text rather than throwing.
		sb.append(super.reportDiagnostics());
		sb.append(getDiagnostics());
		sb.append(NSC.getScheduler().printSchedule());
		sb.append(getScanConfigs());
		sb.append(getNSCDirInformation());
		sb.append(ShowDatabaseActivityCommand.getDatabaseActivity());
		sb.append(getTaskSummary());
		return sb.toString();
	}

	@Override
	public ISupportPackage createSupportPackage() throws IOException
	{
		LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Creating support package.", new String[] { LogUtils.forSilo(m_siloID) }));
		try (ISupportPackage result = super.createSupportPackage();)
		{
			try
			{
				// `getRootDirectory` throws `IOException` when the root is missing, which aborts
				// packaging before anything is logged or attached.
				File rootDirectory = getRootDirectory();
				logDiagnostics();
				logSchedule();
				logNSCDirInformation();
				logDatabaseActivity();
				logTaskSummary();
				attachNSCLogs(result);
				attachDatabaseFiles(result);
				result.addDirectory(new File(rootDirectory.getParentFile(), ISupportConstants.SCAN_TEMPLATES_DIR), "scanTemplates");
				result.addDirectory(new File(rootDirectory.getParentFile(), ISupportConstants.RISK_STRATEGIES_DIR), "riskStrategies");
				result.addDirectory(new File(rootDirectory.getParentFile(), ISupportConstants.REPORT_TEMPLATES_DIR), "reportTemplates");
				// These relative paths resolve against the process working directory, unlike the
				// template directories above, which are resolved from the root directory's parent.
				result.addDirectory(new File("licenses"));
				result.addFile(new File("bootstrap.txt"));
				result.addFile(new File("exposure-analytics.sp"));
				result.addFile(new File("service-provider-registry"));
				attachUpdateTable(result);
				attachNSELogs(result);
				result.addDirectory(new File(rootDirectory.getParentFile(), ISupportConstants.NSC_ENGINES_DIR));
				result.setProperty("productName", NSC.getOEMConfig().getProductName());
				return result;
			}
			catch (IOException | RuntimeException e)
			{
				// The partly built package file is removed before the exception is rethrown.
				if (result != null)
					result.removeSupportPackageFile();
				throw e;
			}
		}
	}

	public ISupportPackage createScanLogPackage(SiloScanID scanID, String description, Map<String, String> additionalProperties) throws IOException
	{
		LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Creating scan log package.", new String[] { LogUtils.forSilo(m_siloID) }));
		try (ISupportPackage result = super.createSupportPackage();)
		{
			try
			{
				attachScanLogs(result, scanID);
				// A null map is skipped, as is any entry whose value is null; the key
				// `supportCaseID` is stored as `caseNum`, so `{supportCaseID=123}` yields the
				// property `caseNum=123` and every other key is copied unchanged.
				if (additionalProperties != null)
					for (Map.Entry<String, String> entry : additionalProperties.entrySet())
						if (entry.getValue() != null)
							if ("supportCaseID".equals(entry.getKey()))
								result.setProperty("caseNum", entry.getValue());
							else
								result.setProperty(entry.getKey(), entry.getValue());
				if (description != null)
					result.setProperty("desc", description);
				result.addDirectory(new File("licenses"));
				result.addFile(new File("bootstrap.txt"));
				result.setProperty("productName", NSC.getOEMConfig().getProductName());
				return result;
			}
			catch (IOException | RuntimeException e)
			{
				if (result != null)
					result.removeSupportPackageFile();
				throw e;
			}
		}
	}

	private void logSchedule()
	{
		NSC.printSchedule();
	}

	private String getScanConfigs()
	{
		final StringBuilder sb = new StringBuilder();
		try
		{
			addHeader("Scan configs for silo '" + m_siloID + "'", sb);
			// Sites are read inside an `AdminSiloTask` for `m_siloID`; `runSynchronously` blocks
			// until the loop ends, so `sb` is complete before it is returned.
			new AdminSiloTask("getScanConfigs", m_siloID, new Callable<Void>()
			{
				@Override
				public Void call() throws Exception
				{
					SiteService siteService = NexsharedAvoidUsingMeBeanProvider.getSiteService();
					for(Site site : (Collection<Site>) (Collection) siteService.getSites())
					{
						// Each site has its own catch, so one failing export adds a note and the
						// loop continues with the next site.
						try
						{
							sb.append("Site: ").append(site.getName()).append(" (").append(site.getID()).append(")\n");
							SiteConfig config = siteService.getSiteConfigWithoutCredentialDecryption(site.getID());
							SiteConfigExporter exporter = new SiteConfigExporter(new SiteWizardCredentialExporter(), new RunnableScanConfigWebAppAuthInfoExporter());
							StringWriter stringWriter = new StringWriter();
							exporter.export(config, false, stringWriter);
							sb.append(stringWriter.toString());
						}
						catch (Throwable t)
						{
							DEFAULT_LOGGER.error("Could not dump scan configs.", t);
							sb.append("Could not dump scan configs.\n");
						}
					}
					return null;
				}
			}).runSynchronously();
			sb.append("------------------------------------------------------------\n");
		}
		catch (Throwable t)
		{
			// Reached when the header or the task itself fails; in that case the closing separator
			// line is not appended.
			DEFAULT_LOGGER.error("Could not dump scan configs.", t);
			sb.append("Could not dump scan configs.\n");
		}
		return sb.toString();
	}

	private void logDatabaseActivity()
	{
		logByLine(ShowDatabaseActivityCommand.getDatabaseActivity());
	}

	private void logNSCDirInformation()
	{
		logByLine(getNSCDirInformation());
	}

	private void logDiagnostics()
	{
		// `getDiagnostics` lets the `RuntimeException` from `formatDiagnosticsResults` propagate,
		// so a failing diagnostic here makes `createSupportPackage` delete the package.
		logByLine(getDiagnostics());
	}

	private void logTaskSummary()
	{
		// Only the task summary is guarded in this way; the other `log` helpers let runtime
		// exceptions through.
		try
		{
			logByLine(getTaskSummary());
		}
		catch (RuntimeException e)
		{
			DEFAULT_LOGGER.warn("Problem generating task summary.", e);
		}
	}

	private String getNSCDirInformation()
	{
		String[] dirs = { ISupportConstants.NSC_BIN_DIR, ISupportConstants.NSC_LIB_DIR };
		StringBuilder sb = new StringBuilder();
		// Each directory is tried separately, so a missing root yields one note for bin and one
		// for lib.
		for (int i = 0; i < dirs.length; i++)
			try
			{
				sb.append(getDirInformation(new File(getRootDirectory().getParentFile(), dirs[i])));
			}
			catch (IOException e)
			{
				DEFAULT_LOGGER.info("Could not print dir contents for {}.", dirs[i], e);
				sb.append("Could not retrieve directory contents for " + dirs[i] + ".\n");
			}
		return sb.toString();
	}

	private void attachNSCLogs(ISupportPackage isp) throws IOException
	{
		File rootDirectory = getRootDirectory();
		// Adds the console logs, the Postgres log directory under the name `database`, and the
		// Linux Postgres log file.
		isp.addDirectory(new File(rootDirectory.getParentFile(), ISupportConstants.NSC_LOG_DIR));
		isp.addDirectory(new File(rootDirectory.getParentFile(), ISupportConstants.POSTGRES_LOG_DIR), "database");
		isp.addFile(new File(rootDirectory.getParentFile(), ISupportConstants.POSTGRES_LINUX_LOG));
	}

	private void attachScanLogs(ISupportPackage isp, SiloScanID scanID) throws IOException
	{
		isp.addDirectory(NexsharedAvoidUsingMeBeanProvider.getScanDirectoryService().getScanLogFolder(scanID), "scan");
	}

	private void attachDatabaseFiles(ISupportPackage isp) throws IOException
	{
		File databaseDir = new File(getRootDirectory().getParentFile(), ISupportConstants.POSTGRES_DATA_DIR);
		// The filter keeps only names ending in `.conf` plus `PG_VERSION`; `File.list` returns
		// null when the directory is missing or unreadable, in which case nothing is attached.
		String[] dbFiles = databaseDir.list(new FilenameFilter()
		{

			@Override
			public boolean accept(File dir, String name)
			{
				if (name.endsWith(".conf"))
					return true;
				if ("PG_VERSION".equals(name))
					return true;
				return false;
			}

		});
		if (dbFiles != null)
			for (String dbFile : dbFiles)
				try (InputStream is = new FileInputStream(new File(databaseDir, dbFile));)
				{
					// Each file is streamed in under a `database/` prefix, and its stream is
					// closed after each `addFile`.
					isp.addFile("database/" + dbFile, is);
				}
	}

	protected File getRootDirectory() throws IOException
	{
		File result = NSC.getRootDir();
		// A null result and a path that isn't a directory are both treated as a missing root.
		if ((result == null) || (!result.isDirectory()))
			throw new IOException("Couldn't find root directory.");
		return result;
	}

	protected File getUpdateTableFile() throws IOException
	{
		return NSC.getUpdater().getUpdateTableFile();
	}

	private String getDiagnostics()
	{
		StringBuilder sb = new StringBuilder();
		DiagnosticsManager dm = NexsharedAvoidUsingMeBeanProvider.getDiagnosticsManager();
		if (dm == null)
		{
			// A null manager produces this single line, with no trailing newline.
			sb.append("Unable to perform diagnostics.");
		}
		else
			for (Diagnostics diag : (Set<Diagnostics>) (Set) dm.getDiagnostics())
			{
				addHeader("Diagnostics: " + diag.getName(), sb);
				try
				{
					// Every diagnostic runs against this silo; a `DiagnosticsException` is caught
					// per diagnostic, so the remaining ones still run.
					sb.append(formatDiagnosticsResults(diag.performDiag(m_siloID)));
				}
				catch (DiagnosticsException e)
				{
					DEFAULT_LOGGER.info("Problem running diagnostics.", e);
					sb.append("Unable to perform diagnostics for this ID.\n");
				}
			}
		return sb.toString();
	}

	private String formatDiagnosticsResults(DiagnosticsResults results)
	{
		StringBuilder sb = new StringBuilder();
		try
		{
			// For example, if `getNumAll` is 5 and `getNumSkipped` is 5, only "No tests were
			// performed." is returned; if `getNumAll` is 0, the same line is returned.
			if ((results.getNumAll() == 0) || (results.getNumAll() == results.getNumSkipped()))
			{
				sb.append("No tests were performed.\n");
				return sb.toString();
			}

			for (Iterator<IDiagTestResult> it = results.getAllResults(); it.hasNext();)
			{
				IDiagTestResult res = it.next();
				String prefix = "";
				// Result code 1 gets no prefix, 2 and 3 are tagged `[FAILURE]`, and 4 is left out
				// of the output entirely; any other code is printed without a prefix.
				switch (res.getResult())
				{
				case 1:
					break;
				case 2:
				case 3:
					prefix = "[FAILURE] ";
					break;
				case 4:
					continue;
				}
				sb.append("Diagnostics Test: ").append(prefix).append(res.getTest().getDescription()).append("\n");
				sb.append(PlainTextExporter.getPlainText(res.getInfo())).append("\n-----------------------------------------------------------------------\n");
			}
		}
		catch (Throwable t)
		{
			// Any throwable, including an `Error`, is rewrapped as an unchecked exception, which
			// `getDiagnostics` does not catch.
			throw new RuntimeException(t);
		}
		return sb.toString();
	}

	private void attachUpdateTable(ISupportPackage isp) throws IOException
	{
		File updateTableFile = getUpdateTableFile();
		// A missing update table file is skipped without any note.
		if (updateTableFile.exists())
			isp.addFile(updateTableFile);
	}

	private void attachNSELogs(ISupportPackage isp) throws IOException
	{
		// The NSE directory is located at `../nse` relative to the working directory.
		File nseDir = new File(new File(".."), "nse");
		isp.addDirectory(new File(nseDir, "logs"));
		isp.addFile(new File(nseDir, "validation.log"));
	}

	private String getTaskSummary()
	{
		try
		{
			// Both executors are cast to `ThreadPoolExecutor`; only `CommandExecutionException` is
			// caught, so any other failure propagates to the caller.
			return "\n" + new TaskSummaryCommand(
				(ThreadPoolExecutor) NexsharedAvoidUsingMeBeanProvider.getTaskExecutor(), 
				(ThreadPoolExecutor) NexsharedAvoidUsingMeBeanProvider.getCriticalTaskExecutor()).execute(null);
		}
		catch (CommandExecutionException e)
		{
			DEFAULT_LOGGER.info("Problem generating task summary.", e);
			return "Problem generating task summary.\n";
		}
	}
}
