package com.belbeno.nexpose.report.cumulative;

import com.belbeno.doc.ImageFile;
import com.belbeno.doc.InlineImage;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminGlobalTask;
import com.belbeno.nex.nsc.silo.Silo;
import com.belbeno.nex.nsc.silo.tenant.MerchantInfo;
import com.belbeno.nex.nsc.silo.tenant.PCIInfo;
import com.belbeno.nex.nsc.silo.tenant.QSAInfo;
import com.belbeno.nex.system.silo.SiloServiceException;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.IScanStatusHandler;
import com.belbeno.nexpose.report.ReportException;
import com.belbeno.nexpose.report.ReportImage;
import com.belbeno.nexpose.report.ReportSection;
import com.belbeno.nexpose.report.service.IReportImageService;
import com.belbeno.nexpose.report.service.ReportImageService;
import com.belbeno.nexpose.report.service.ReportImageServiceException;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;

/**
 * Base implementation for common PCI Report functionality.
 */

public abstract class BasePCIReportSection extends ReportSection implements IScanStatusHandler
{
	/**
	 * A PCI severity of 3 or more fails compliance, e.g. 3 fails and 2 passes.
	 */
	public static final int FAILING_PCI_LEVEL = 3;

	public final static double CVSSS_SCORE_MIN = 0.0;
	/**
	 * Bounds used by getPCISeverity: below 4.0 is low, 4.0 to below 7.0 is medium, 7.0 and up is
	 * high.
	 */
	public static final double CVSS_SCORE_PCI_MEDIUM = 4.0;
	public static final double CVSS_SCORE_PCI_HIGH = 7.0;

	private SiloID m_siloId;

	/**
	 * Enumeration of the report images required by the PCI Cumulative Report
	 */
	public enum ImageType
	{
		PASS("passImage"),
		PASS_CHECKED("passCheckedImage"),
		PASS_UNCHECKED("passUncheckedImage"),
		FAIL("failImage"),
		FAIL_CHECKED("failCheckedImage"),
		FAIL_UNCHECKED("failUncheckedImage"),
		CERTIFIED_LOGO("certifiedLogoImage"),
		CERTIFIED_LOGO_SMALL("certifiedLogoImageSmall"),
		HIGH("highImage"),
		LOW("lowImage"),
		MEDIUM("mediumImage");

		private final String m_property;

		ImageType(String property)
		{
			m_property = property;
		}

		public String getFileName()
		{
			// The bundle is static and set only by initialize, so image names can't be resolved
			// before some section has been initialized. Every instance shares it, and each
			// initialize replaces it.
			if (ms_bundle == null)
			{
				throw new IllegalStateException("The resource bundle has not yet been initialized.");
			}

			return ms_bundle.getString(m_property);
		}
	}

	/**
	 * Resources for the PCI report sections
	 */
	private static ResourceBundle ms_bundle;
	/** The timezone to which timestamp are to be converted */
	private TimeZone m_reportTimezone;
	/** The latest scan end time in milliseconds since the epoch, or -1 if there is none. */
	private long m_endTime = -1;
	/** The PCI Info for this report */
	private PCIInfo m_pciInfo;

	/**
	 * Images to be displayed in the report.
	 */
	private Map<ImageType, ImageFile> m_images = new HashMap<ImageType, ImageFile>();

	private IReportImageService m_imageService;

	@Override
	public void initialize(ILegacyReportCreationContext context) throws SiloServiceException
	{
		if (context == null)
		{
			throw new IllegalArgumentException("The report creation context cannot be null.");
		}
		// Loaded first because every label, number and format below is read from it.
		ms_bundle = context.loadResources(BasePCIReportSection.class.getName());
		// The task below reads this when it runs, so it must be set before runSynchronously.
		m_siloId = context.getReportConfig().getID().getSiloID();

		AdminGlobalTask siloPCIGetter = new AdminGlobalTask("getPciInfo",
				() -> {
					Silo silo = NexsharedAvoidUsingMeBeanProvider.getLegacySiloService().getSilo(m_siloId);
					return silo != null ? silo.getPCIInfo() : null;
				});
		try
		{
			// Any failure is logged and swallowed. m_pciInfo then stays null, and the report goes
			// on with the configured ASV name and null merchant and QSA info.
			this.m_pciInfo = (PCIInfo) siloPCIGetter.runSynchronously();
		}
		catch (Throwable e)
		{
			LoggerConstants.DEFAULT_LOGGER.error("Unable to retrieve pci information for silo {} for pci report.",
					m_siloId, e);
		}

		// Use the configured ASV name if the pci info or its QSA info is missing
		if (m_pciInfo != null &&  m_pciInfo.getQSAInfo() != null)
		{
			m_asvName = m_pciInfo.getQSAInfo().getCompanyName().toString();
		}
		else
		{
			m_asvName = context.getOEMConfig().getPCIASVName();
		}
		context.setReportLandscape(true);
		// A malformed number in the bundle throws NumberFormatException out of initialize. The
		// same holds for expirationPeriod below.
		m_failingPCIScore = Double.parseDouble(ms_bundle.getString("failPCI"));
		m_instanceLabel = ms_bundle.getString("instance");
		m_protocolLabel = ms_bundle.getString("protocol");
		m_portLabel = ms_bundle.getString("port");
		m_passLabel = ms_bundle.getString("pass");
		m_failLabel = ms_bundle.getString("fail");
		m_falsePositiveLabel = ms_bundle.getString("falsePositive");
		m_compensatingControlLabel = ms_bundle.getString("compensatingControl");
		m_acceptableRiskLabel = ms_bundle.getString("acceptableRisk");
		m_acceptableUseLabel = ms_bundle.getString("acceptableUse");
		m_noEndTime = ms_bundle.getString("noEndTime");
		m_otherExceptionLabel = ms_bundle.getString("other");
		// Trimmed so stray whitespace in the resource doesn't break parsing. The value is a day
		// count added in getDateExpiredString.
		m_expiration = Integer.parseInt(ms_bundle.getString("expirationPeriod").trim());
		m_scanCustomerLabel = ms_bundle.getString("scanCustomer");
		m_dateCompletedLabel = ms_bundle.getString("dateCompleted");
		// MessageFormat would print a null argument as "null". An empty string leaves the
		// placeholder blank instead.
		m_asvName = m_asvName == null ? "" : m_asvName;
		m_asvCustomerLabel = MessageFormat.format(ms_bundle.getString("asvCustomer"), m_asvName);
		m_scanExpirationLabel = ms_bundle.getString("scanExpiration");
		m_lowSeverityLabel = ms_bundle.getString("lowSeverity");
		m_mediumSeverityLabel = ms_bundle.getString("mediumSeverity");
		m_highSeverityLabel = ms_bundle.getString("highSeverity");
		// TimeZone.getTimeZone falls back to GMT for an unknown ID rather than failing.
		m_reportTimezone = TimeZone.getTimeZone(context.getReportConfig().getTimezone());
		// The date format carries the report time zone, so both date getters render in it.
		m_df = new SimpleDateFormat(ms_bundle.getString("timeFormat"));
		m_df.setTimeZone(m_reportTimezone);

		m_imageService = ReportImageService.getInstance();
	}

	@Override
	public void finish(ILegacyReportCreationContext context)
	{

	}

	@Override
	public String getLicenseOption()
	{
		return "PCI";
	}

	@Override
	public void handleScanStatus(ILegacyReportCreationContext context, long scanId,
								 String scanName, String siteName, long scanStartTime, final long endTime,
								 String status, String stopReason)
	{
		// Keep the latest end time of the completed scans; it is used as the
		// effective date for the scan expiration date.
		if (endTime != -1)
		{
			// The m_endTime < 0 test replaces the initial -1. After that, only the latest end time
			// is kept, so end times 1000 then 2000, or 2000 then 1000, both leave 2000.
			if (m_endTime < 0 || endTime > m_endTime)
			{
				m_endTime = endTime;
			}
		}
	}

	protected String getDateCompletedString()
	{
		// -1 means no scan reported an end time.
		if (m_endTime == -1)
		{
			return m_noEndTime;
		}
		else
		{
			GregorianCalendar cal = new GregorianCalendar(m_reportTimezone);
			cal.setTimeInMillis(m_endTime);

			return m_df.format(cal.getTime());
		}
	}

	protected String getDateExpiredString()
	{
		if (m_endTime != -1)
		{
			GregorianCalendar cal = new GregorianCalendar(m_reportTimezone);
			cal.setTimeInMillis(m_endTime);
			// Days are added on a calendar in the report time zone, so month lengths and
			// daylight-saving shifts are respected. With an expiration of 90, the date shown is 90
			// calendar days after the latest end.
			cal.add(Calendar.DAY_OF_MONTH, m_expiration);
			return m_df.format(cal.getTime());
		}
		else
		{
			return m_noEndTime;
		}
	}

	/**
	 * Gets the pci information
	 *
	 * @return The pci info
	 */
	protected PCIInfo getPCIInfo()
	{
		return this.m_pciInfo;
	}

	/**
	 * Gets the merchant information
	 *
	 * @return the merchant info
	 */
	protected MerchantInfo getMerchantInfo()
	{
		return this.m_pciInfo == null ? null : this.m_pciInfo.getMerchantInfo();
	}

	/**
	 * Gets the QSA information
	 *
	 * @return the QSA info
	 */
	protected QSAInfo getQSAInfo()
	{
		return this.m_pciInfo == null ? null : this.m_pciInfo.getQSAInfo();
	}

	/**
	 * Builds the data about the scan covered by the report.
	 *
	 * @param context The context of the report generation process
	 * @throws ReportException
	 */
	protected void buildScanStatusData(ILegacyReportCreationContext context) throws ReportException
	{
		if (context == null)
		{
			throw new IllegalArgumentException("The report creation context cannot be null");
		}

		try
		{
			context.getCumulativeReportDataStoreManager().scanStatus(this);
		}
		catch (SQLException e)
		{
			throw new ReportException("There was a problem obtaining the scan status", e);
		}
	}

	/**
	 * Loads the image for the given type, keeping it for later calls.
	 *
	 * @param type - The type of the image
	 * @return The image corresponding to the given image type
	 * @throws ReportException
	 */
	protected InlineImage loadImage(ImageType type) throws ReportException
	{
		if (type == null)
		{
			throw new IllegalArgumentException("The image type cannot be null.");
		}

		try
		{

			// The image must be resolvable by the service on every call, even when it is already
			// cached. A missing image throws IllegalArgumentException rather than ReportException.
			ReportImage reportImage = m_imageService.getReportImage(type.getFileName());

			if (reportImage == null)
			{
				LoggerConstants.DEFAULT_LOGGER.error("Image '" + type.getFileName() +
						"' is not available inside builtin folder");
				throw new IllegalArgumentException("Image files must be in shared/reportImages/builtin folder");
			}

			// Use the value in the image map or go load the required image file and store it in the
			// map to be returned.
			ImageFile image = m_images.get(type);
			if (image == null)
			{
				// Cached per instance and type, so repeated calls return the same ImageFile
				// object.
				image = new ImageFile(reportImage.getImageFile());
				m_images.put(type, image);
			}
			return image;
		}
		catch (ReportImageServiceException e)
		{
			LoggerConstants.DEFAULT_LOGGER.error(
					"Error in ReportImageService while loading image " + type.getFileName());
			throw new ReportException("Error occured while loading image file", e);
		}
		catch (IOException e)
		{
			LoggerConstants.DEFAULT_LOGGER.error("IO Error occurs while loading image " + type.getFileName());
			throw new ReportException("Error occured while loading image file", e);
		}
	}

	/**
	 * Helper method to convert the given cvss score to the appropriate
	 * pci severity level label.
	 *
	 * @param vulnerability - The vulnerability to be checked.
	 * @return The pci severity of the vulnerability.
	 */
	protected String getPCISeverity(Vulnerability vulnerability)
	{
		double adjCvssScore = vulnerability.getPCIAdjustedCVSSScore();

		// NaN compares false against every bound and would otherwise land in the high branch. Here
		// it counts as low. Examples: 3.9 is low, 4.0 and 6.9 are medium, 7.0 is high.
		if (adjCvssScore < CVSS_SCORE_PCI_MEDIUM || Double.isNaN(adjCvssScore))
		{
			// 0 - 3.9
			return m_lowSeverityLabel;
		}
		else if (adjCvssScore < CVSS_SCORE_PCI_HIGH)
		{
			// 4.0 - 6.9
			return m_mediumSeverityLabel;
		}
		else
		{
			// >= 7.0
			return m_highSeverityLabel;
		}
	}

	/**
	 * Convenience method for determining if there is any failure at all as
	 * a result of performing the PCI scan.
	 *
	 * @return true if there is a failure result based on PCI rules, false otherwise.
	 */
	protected boolean failsPCICompliance(Vulnerability vulnerability)
	{
		// This uses the PCI severity level, not the adjusted CVSS score that getPCISeverity reads.
		return (vulnerability.getPCISeverity() >= FAILING_PCI_LEVEL);
	}

	protected String m_instanceLabel;
	protected String m_protocolLabel;
	protected String m_portLabel;
	protected String m_passLabel;
	protected String m_failLabel;

	//labels for report exceptions.
	protected String m_compensatingControlLabel;
	protected String m_acceptableUseLabel;
	protected String m_acceptableRiskLabel;
	protected String m_otherExceptionLabel;

	private String m_falsePositiveLabel;
	protected String m_lowSeverityLabel;
	protected String m_mediumSeverityLabel;
	protected String m_highSeverityLabel;


	protected String m_scanCustomerLabel;
	protected String m_dateCompletedLabel;
	protected String m_asvCustomerLabel;
	protected String m_scanExpirationLabel;
	// CVSS score at which PCI compliance fails, read from the resources
	protected double m_failingPCIScore;

	protected String m_noEndTime;
	/** The timestamp format. */
	protected SimpleDateFormat m_df;
	protected String m_asvName;
	protected int m_expiration;


	/**
	 * Returns the Nexpose Exception string for the given byte code
	 * @param exception exception byte flag
	 * @return exception label string
	 */
	public String getException(byte exception)
	{
		// Any flag other than U, F, R, C or O yields an empty label. Keep this set in step with
		// isExceptionStatus.
		String exStr = "";
		switch (exception)
		{
			case 'U':
				exStr = m_acceptableUseLabel;
				break;
			case 'F':
				exStr = m_falsePositiveLabel;
				break;
			case 'R':
				exStr = m_acceptableRiskLabel;
				break;
			case 'C':
				exStr = m_compensatingControlLabel;
				break;
			case 'O':
				exStr = m_otherExceptionLabel;
				break;
		}
		return exStr;
	}

	/**
	 * Verifies that the status flag is an exception flag
	 *
	 * @param status status of the vulnerability
	 * @return boolean
	 */
	public boolean isExceptionStatus(byte status)
	{
		// Same flag set as getException. A flag added to one switch must be added to the other.
		switch (status)
		{
			case 'U':
			case 'F':
			case 'R':
			case 'C':
			case 'O':
				return true;
		}
		return false;
	}

	protected File newFile(File f, String name)
	{
		return new File(f, name);
	}
}
