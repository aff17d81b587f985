package com.belbeno.nexpose.report;

import com.belbeno.contracts.Contracts;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.report.ReportID;
import com.belbeno.nexpose.content.service.IContentServiceRegistry;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.oem.OEMConfig;
import com.belbeno.util.BufferUtils;
import com.belbeno.util.StringUtils;
import com.belbeno.util.TimeUtils;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;

/**
 * Shared state and directory layout for one report generation. call() runs generateReport and then
 * returns this context.
 */
public abstract class ReportCreationContext implements IReportCreationContext
{
	protected ReportConfig m_reportConfig;
	protected ReportID m_generatedID;
	protected File m_outputDir;
	protected NSCLocator m_nsc;
	protected OEMConfig m_oemConfig;
	protected IContentServiceRegistry m_contentServiceRegistry;

	protected String m_reportTitle;
	protected boolean m_enableNodeName;

	/**
	 * Start times in milliseconds, keyed by method name. Starting the same name again overwrites
	 * the earlier start.
	 */
	protected final HashMap<String, Long> m_clocks = new HashMap<>();

	public ReportCreationContext( ReportConfig reportConfig, File outputDir, NSCLocator nsc,
		OEMConfig oemConfig, IContentServiceRegistry contentServiceRegistry )
	{
		m_reportConfig = (ReportConfig) Contracts.nonNullValue( reportConfig, "report config" );
		m_oemConfig = (OEMConfig) Contracts.nonNullValue( oemConfig, "oem config" );
		m_nsc = nsc;
		m_contentServiceRegistry = contentServiceRegistry;

		// Take the node name setting from the report template, if there is one.
		ReportTemplate template = reportConfig.getTemplate();
		// With no template, node names stay disabled (false).
		if( template != null )
		{
			m_enableNodeName = template.isNodeNameEnabled();
		}

		// Any failure, including a null output directory, is rethrown as a RuntimeException that
		// keeps the cause.
		try
		{
			outputDir = (File) Contracts.nonNullValue( outputDir, "output directory" );
			// The directory is per config, not per generation; m_generatedID is not assigned in
			// this constructor.
			m_outputDir = getReportOutputDir( outputDir, reportConfig.getID() );
		}
		catch( Throwable e )
		{
			throw new RuntimeException( e.toString(), e );
		}
	}

	/**
	 * Utility method for determing the local work directory for reporting data.
	 * The directory is created if it does not exist yet.
	 * 
	 * @param root
	 *            The root report working directory.
	 * @param config
	 *            The configuration ID.
	 * @return The directory
	 */
	public static File getReportOutputDir( File root, ReportConfigID config )
	{
		File siloReportDir;
		SiloID siloID = config.getSiloID();
		// The default silo keeps reports directly under root. Other silos get a subdirectory named
		// by the silo ID.
		if( siloID.isDefaultSiloID() )
			siloReportDir = root;
		else
			siloReportDir = new File( root, siloID.toString() );
		return getReportOutputDir( siloReportDir, config.getConfigID() );
	}

	/**
	 * Utility method for determing the local work directory for reporting data.
	 * The directory is created if it does not exist yet.
	 * 
	 * @param root
	 *            The root report working directory.
	 * @param generatedID
	 *            The generated ID.
	 * @return The directory
	 */
	public static File getReportOutputDir( File root, ReportID generatedID )
	{
		// Requires getID() to return an Integer; any other type throws ClassCastException.
		return getReportOutputDir( root, ( (Integer) generatedID.getID() ).intValue() );
	}

	/**
	 * Utility method for determing the local work directory for reporting data.
	 * The directory is created if it does not exist yet.
	 * 
	 * @param root
	 *            The root report working directory.
	 * @param config
	 *            The configuration ID.
	 * @param generatedID
	 *            The generated ID.
	 * @return The directory
	 */
	public static File getReportOutputDir( File root, ReportConfigID config, ReportID generatedID )
	{
		// Gives root[/silo]/<config hex>/<generation hex>, creating each level that does not exist
		// yet.
		File reportOutputDir = getReportOutputDir( root, config );
		return getReportOutputDir( reportOutputDir, generatedID );
	}

	/**
	 * Append the hexadecimal representation of the integer identifier to the
	 * given root directory.
	 * 
	 * @param root
	 *            The root report working directory.
	 * @param configID
	 *            the ID value to use for the final path modification.
	 * 
	 * @return The report generation directory using the specified configuration
	 *         ID or report generation ID.
	 */
	private static File getReportOutputDir( File root, int configID )
	{
		// The name is the hex form of the int's 4 bytes, so its length does not depend on the size
		// of the ID.
		byte[] b = new byte[ 4 /* sizeof(int) */];
		BufferUtils.setInt( b, 0, configID, false );

		File reportDir = new File( root, StringUtils.toHexString( b ) );
		if( !reportDir.exists() )
			reportDir.mkdirs();

		return reportDir;
	}

	// #############################
	// IReportCreationContext
	// #############################

	@Override
	public void clock(String methodName, boolean begin)
	{
		// begin=true records the start time; false reports the time elapsed since that start.
		if (begin)
			m_clocks.put(methodName, new Long(System.currentTimeMillis()));
		else
		{
			// Removing the entry means each start is reported at most once. An end with no start
			// only logs at debug level.
			Long l = m_clocks.remove(methodName);
			if (l == null)
				LoggerConstants.DEFAULT_LOGGER.debug("Clock not started for {}", methodName);
			else
			{
				long elapsed = System.currentTimeMillis() - l;
				// Truncated to whole seconds before formatting, e.g. 1999 ms is shown as 1 second.
				LoggerConstants.DEFAULT_LOGGER.debug("Report task {} finished in {}", methodName, TimeUtils.hms(elapsed / 1000));
			}
		}
	}

	// #############################
	// Callable
	// #############################

	/**
	 * @return Always returns this context.
	 */
	@Override
	public IReportCreationContext call() throws Exception
	{
		try
		{
			generateReport();
		}
		catch( Exception e )
		{
			LoggerConstants.DEFAULT_LOGGER.error( LogUtils.format( "Report generation thread interrupted.", LogUtils.forReport( m_reportConfig ) ), e );
			// Logged and rethrown unchanged, so the caller of call() still receives the failure.
			throw e;
		}

		return this;
	}

	// #############################
	// IReportCreationContext
	// #############################

	@Override
	public String getReportTitle()
	{
		return m_reportTitle;
	}

	@Override
	public ReportConfig getReportConfig()
	{
		return m_reportConfig;
	}

	@Override
	public ReportID getGeneratedReportID()
	{
		return m_generatedID;
	}

	@Override
	public OEMConfig getOEMConfig()
	{
		return m_oemConfig;
	}

	@Override
	public Locale getReportLocale()
	{
		return m_reportConfig.getLanguage();
	}

	@Override
	public NSCLocator getNSCLocator()
	{
		return m_nsc;
	}

	@Override
	public boolean isNodeNameEnabled()
	{
		return m_enableNodeName;
	}

	@Override
	public File getReportDirectory()
	{
		return m_outputDir;
	}

	@Override
	public Path getReportFile()
	{
		// The file name comes from the generation ID and the config's current format, inside the
		// per-config output directory.
		return ReportPathAssembler.getReportFile(m_outputDir.toPath(), m_generatedID, m_reportConfig.m_exporter.getFormat());
	}

	@Override
	public String getReportFileName()
	{
		return m_reportConfig.m_exporter.getFormat().getDefaultFileName();
	}
}
