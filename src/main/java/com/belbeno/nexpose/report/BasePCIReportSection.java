package com.belbeno.nexpose.report;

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
import java.util.concurrent.Callable;

/**
 * This is the base class for any report section that will be providing vulnerability
 * information in a PCI related report.  This will
 * provide base functionality for managing the report image files and the scan status
 *
 */
public abstract class BasePCIReportSection extends ReportSection implements IScanStatusHandler
{
    /** The PCI score that fails PCI compliance */
    public static final int FAILING_PCI_LEVEL = 3;

    /**
     * Scores from this value up to CVSS_SCORE_PCI_MEDIUM fall in the low band.
     */
    public static final double CVSSS_SCORE_MIN = 0.0;

    // Low Conditions 0.0 - 3.99
    public static final double CVSS_SCORE_PCI_MEDIUM = 4.0;

    // High Conditions 7.0 - 10.00
    public static final double CVSS_SCORE_PCI_HIGH = 7.0;

    /** The string label for false positive vulnerabilities */
    private String m_falsePositiveLabel;

    /** The string label for compensating control vulnerabilities */
    protected String m_compensatingControlLabel;

    /** The string label for acceptable use vulnerabilities */
    protected String m_acceptableUseLabel;

    /** The string label for acceptable risk vulnerabilities */
    protected String m_acceptableRiskLabel;

    protected String m_otherExceptionLabel;

    /** The PCI score that fails */
    protected double m_failingPCIScore;

    /** The string label for an instance */
    protected String m_instanceLabel;

    /** The string label for a protocol */
    protected String m_protocolLabel;

    /** The string label for a port */
    protected String m_portLabel;

    /** The string label for a pass option */
    protected String m_passLabel;

    /** The string label for a fail option */
    protected String m_failLabel;

    /** The string label for a scan customer */
    protected String m_scanCustomerLabel;

    /** The string label for a date completed */
    protected String m_dateCompletedLabel;

    /** The string label for a PCI ASV */
    protected String m_asvCustomerLabel;

    /** The string label for a scan expiration */
    protected String m_scanExpirationLabel;

    /** The string label for a low severity */
    protected String m_lowSeverityLabel;

    /** The string label for a medium severity */
    protected String m_mediumSeverityLabel;

    /** The string label for a high severity */
    protected String m_highSeverityLabel;

    /** The string label used when a scan does not have an end time */
    protected String m_noEndTime;

    protected SimpleDateFormat m_df;

    /** The name of the Approved Scanning Vendor */
    protected String m_asvName;

    /**
     * -1 means no scan end time has been seen. While it holds, both date getters return
     * m_noEndTime.
     */
    private long m_endTime = -1;

    /** The expiration period of the scan date, in days */
    protected int m_expiration;

    /** The resource bundle used for this section */
    private static ResourceBundle ms_bundle;

    /** The ID of the silo of this report's configuration */
    private SiloID m_siloId;

    /** The timezone that should be used when formatting dates */
    private TimeZone m_reportTimezone;

    private PCIInfo m_pciInfo;

    /**
     * Per-instance cache holding one ImageFile per ImageType, filled lazily by loadImage.
     */
    private Map<ImageType, ImageFile> m_images = new HashMap<ImageType, ImageFile>();
    private IReportImageService m_imageService;

    /**
     * Default constructor
     */
    public BasePCIReportSection()
    {
        super();
    }

    @Override
    public void initialize(final ILegacyReportCreationContext context) throws SiloServiceException
    {
        if (context == null)
        {
            throw new IllegalArgumentException("The report creation context cannot be null.");
        }

        // ms_bundle is static. Each initialize call replaces it for every section and for
        // ImageType.getFileName, which throws IllegalStateException until this has run.
        ms_bundle = context.loadResources(BasePCIReportSection.class.getName());
                
        m_siloId = context.getReportConfig().getID().getSiloID();
        AdminGlobalTask task =
            new AdminGlobalTask("getPciInfo", new Callable<PCIInfo>()
            {
                @Override
                public PCIInfo call() throws Exception
                {
                    Silo silo =
                        NexsharedAvoidUsingMeBeanProvider.getLegacySiloService().getSilo(
                            m_siloId);
                    if (silo != null)
                    {
                        return silo.getPCIInfo();
                    }
                    return null;
                }
            });
        // Any failure is logged and leaves m_pciInfo null. The report still builds using the OEM
        // ASV name, and the merchant and QSA getters return null.
        try
        {
            m_pciInfo = (PCIInfo) task.runSynchronously();
        }
        catch (Throwable t)
        {
            LoggerConstants.DEFAULT_LOGGER.error(
                "Unable to retrieve pci information for silo {} for pci report.", m_siloId, t);
        }

        // Use the QSA specified PCI ASV when available rather than the OEM default.
        if (null != m_pciInfo && m_pciInfo.getQSAInfo() != null)
        {
            m_asvName = m_pciInfo.getQSAInfo().getCompanyName().toString();
        }
        else
        {
            m_asvName =
                context.getOEMConfig().getPCIASVName();
        }

        context.setReportLandscape(true);

        // A missing key throws MissingResourceException and a non-numeric value throws
        // NumberFormatException. Either one aborts initialize.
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

        // The value is trimmed because Integer.parseInt rejects surrounding whitespace; " 90 "
        // would throw NumberFormatException.
        String expiration = ms_bundle.getString("expirationPeriod").trim();
        m_expiration = Integer.parseInt(expiration);
        m_scanCustomerLabel = ms_bundle.getString("scanCustomer");
        m_dateCompletedLabel = ms_bundle.getString("dateCompleted");

        // MessageFormat renders a null argument as the text "null", so a missing ASV name is
        // replaced by "" first.
        m_asvName = (m_asvName == null) ? "" : m_asvName;
        m_asvCustomerLabel =
            MessageFormat.format(ms_bundle.getString("asvCustomer"), m_asvName);

        m_scanExpirationLabel = ms_bundle.getString("scanExpiration");
        m_lowSeverityLabel = ms_bundle.getString("lowSeverity");
        m_mediumSeverityLabel = ms_bundle.getString("mediumSeverity");
        m_highSeverityLabel = ms_bundle.getString("highSeverity");

        // TimeZone.getTimeZone returns GMT for an unrecognised ID rather than failing.
        m_reportTimezone =
            TimeZone.getTimeZone(context.getReportConfig().getTimezone());
        m_df = new SimpleDateFormat(ms_bundle.getString("timeFormat"));
        m_df.setTimeZone(m_reportTimezone);
        
        m_imageService = ReportImageService.getInstance();
    }

    @Override
    public void finish(final ILegacyReportCreationContext context)
    {
        // do nothing
    }

    @Override
    public String getLicenseOption()
    {
        return "PCI";
    }

    @Override
    public void handleScanStatus(final ILegacyReportCreationContext context,
                                 long scanID,
                                 String planName,
                                 String siteName,
                                 long scanStartTime,
                                 long scanEndTime,
                                 String status,
                                 String stopReason)
    {
        // -1 marks a scan with no end time and is skipped, so it never replaces a real time. For
        // end times 100, -1 and 50, m_endTime ends at 100.
        if (scanEndTime != -1)
        {
            // Keep the latest scan end time seen in the data
            if (m_endTime < 0 || scanEndTime > m_endTime)
            {
                m_endTime = scanEndTime;
            }
        }
    }

    /**
     * Using the most recent end time for a scan as given to the handleScanStatus
     * callback, generate a string that represents that date.
     *
     * @return The string describing the end time for the report
     */
    protected String getDateCompletedString()
    {
        if (m_endTime == -1)
        {
            return m_noEndTime;
        }
        GregorianCalendar cal = new GregorianCalendar(m_reportTimezone);
        cal.setTimeInMillis(m_endTime);

        return m_df.format(cal.getTime());
    }

    protected String getDateExpiredString()
    {
        if (m_endTime == -1)
        {
            return m_noEndTime;
        }
        GregorianCalendar cal = new GregorianCalendar(m_reportTimezone);
        cal.setTimeInMillis(m_endTime);
        // Days are added in the report time zone. With m_expiration 90, the result is 90 calendar
        // days after the completion date, at the same local time.
        cal.add(Calendar.DATE, m_expiration);

        return m_df.format(cal.getTime());
    }

    protected PCIInfo getPCIInfo()
    {
        return m_pciInfo;
    }

    protected MerchantInfo getMerchantInfo()
    {
        if (m_pciInfo == null)
        {
            return null;
        }
        return m_pciInfo.getMerchantInfo();
    }

    protected QSAInfo getQSAInfo()
    {
        if (m_pciInfo == null)
        {
            return null;
        }
        return m_pciInfo.getQSAInfo();
    }

    /**
     * Queries for the status of the scans in the report so that we will know what the
     * date is for the PCI report
     *
     * @param context The context being used to generate the report documents
     * @throws ReportException Thrown if the scan status could not be obtained
     */
    protected void buildScanStatusData(final ILegacyReportCreationContext context)
        throws ReportException
    {
        if (context == null)
        {
            throw new IllegalArgumentException("The report creation context cannot be null");
        }

        // scanStatus calls handleScanStatus once per scan. This must run before the date getters,
        // or they report no end time.
        try
        {
            // Obtain the data using the handler to calculate the date
            context.getDataStoreManager().scanStatus(this);
        }
        catch (SQLException e)
        {
            throw new ReportException("There was a problem obtaining the scan status", e);
        }
    }

    /**
     * The image service is queried on every call, even when the ImageFile for the type is already
     * cached. So an image that becomes unavailable still fails here.
     */
    protected InlineImage loadImage(ImageType type) throws ReportException
    {
        if (type == null)
        {
            throw new IllegalArgumentException("The image type cannot be null.");
        }

        try
        {
            // try to get image directly
            ReportImage reportImage = m_imageService.getReportImage(type.getFileName());
            // This is an unchecked IllegalArgumentException, so the ReportException handlers below
            // do not convert it.
            if (reportImage == null)
            {
                LoggerConstants.DEFAULT_LOGGER.error("Image '" + type.getFileName()
                    + "' is not available inside builtin folder");
                throw new IllegalArgumentException("Image files must be in "
                    + "shared/reportImages/builtin folder");
            }
            
            // hit the cache for the image file
            ImageFile file = m_images.get(type);
            if (file == null)
            {
                // otherwise create a new one
                file = new ImageFile(reportImage.getImageFile());
                m_images.put(type, file);
            }
        
            return file;
        }
        catch(ReportImageServiceException e)
        {
            LoggerConstants.DEFAULT_LOGGER.error("Error in ReportImageService while loading image " + type.getFileName());
            throw new ReportException("Error occured while loading image file", e);
        }
        catch(IOException ex)
        {
            LoggerConstants.DEFAULT_LOGGER.error("IO Error occurs while loading image " + type.getFileName());
            throw new ReportException("Error occured while loading image file", ex);
        }
    }

    /**
     * Given a vulnerability, return the appropriate PCI Severity String.
     *
     * @param data The vulnerability data
     * @return The correct String for the associated PCI severity
     */
    protected String getPCISeverity(Vulnerability data)
    {
        String result;
        double pciAdjustedCVSS = data.getPCIAdjustedCVSSScore();

        // NaN fails every comparison, so it is checked explicitly and reported as low. Bands:
        // below 4.0 is low, 4.0 to 6.99 is medium, 7.0 and up is high. For example, 6.99 is medium
        // and 7.0 is high.
        if (pciAdjustedCVSS < CVSS_SCORE_PCI_MEDIUM ||
            Double.isNaN(pciAdjustedCVSS))
        {
            result = m_lowSeverityLabel;
        }
        else if (pciAdjustedCVSS < CVSS_SCORE_PCI_HIGH)
        {
            result = m_mediumSeverityLabel;
        }
        else
        {
            result = m_highSeverityLabel;
        }

        return result;
    }

    /**
     * Returns true if a vulnerability fails PCI compliance, or false if it does
     * not.
     *
     * @param vulData The vulnerability information
     * @return true if it fails PCI compliance
     */
    protected boolean failsPCICompliance(Vulnerability vulData)
    {
        // This uses the integer PCI severity, not the CVSS bands in getPCISeverity or
        // m_failingPCIScore. With FAILING_PCI_LEVEL 3, severities 3 and above fail.
        int vulPCIScore = vulData.getPCISeverity();
        return vulPCIScore >= FAILING_PCI_LEVEL;
    }

    /**
     * The byte is compared against character codes. An unknown code yields "" rather than null.
     * Keep the codes in step with isExceptionStatus.
     */
    public String getException(byte exceptionStatus)
    {
        switch (exceptionStatus)
        {
            case 'F':
                return m_falsePositiveLabel;
            case 'C':
                return m_compensatingControlLabel;
            case 'R':
                return m_acceptableRiskLabel;
            case 'U':
                return m_acceptableUseLabel;
            case 'O': 
                return m_otherExceptionLabel;
            default:
                return "";
        }
    }
    
    /**
     * Accepts exactly the codes that getException labels. A code added to one method must be added
     * to the other.
     */
    public boolean isExceptionStatus(byte exceptionStatus)
    {
        switch (exceptionStatus)
        {
            case 'F':
            case 'C':
            case 'R':
            case 'U':
            case 'O': 
                return true;
            default:
                return false;
        }
    }
    
    /**
     * Enumerates the Images we might need.  The property is the name of the 
     * image in the resource bundle.
     */
    public static enum ImageType
    {
        PASS ("passImage"),
        PASS_CHECKED ("passCheckedImage"),
        PASS_UNCHECKED ("passUncheckedImage"),
        FAIL ("failImage"),
        FAIL_CHECKED ("failCheckedImage"),
        FAIL_UNCHECKED ("failUncheckedImage"),
        CERTIFIED_LOGO ("certifiedLogoImage"),
        CERTIFIED_LOGO_SMALL ("certifiedLogoImageSmall"),
        HIGH ("highImage"),
        LOW ("lowImage"),
        MEDIUM ("mediumImage");

        private final String m_property;

        private ImageType(String property)
        {
            m_property = property;
        }

        /**
         * The bundle value is the image name passed to the image service. This throws until an
         * initialize call has loaded ms_bundle.
         */
        public String getFileName()
        {
            if (ms_bundle == null)
            {
                throw new IllegalStateException("The resource bundle has not yet been initialized.");
            }

            return ms_bundle.getString(m_property);
        }
    }
    
    protected File newFile(File folder, String filename) 
    {
        return new File(folder, filename);
    }
}
