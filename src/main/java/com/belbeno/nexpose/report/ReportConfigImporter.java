/*
 * Builds one ReportConfig from a report-configuration XML document, one element at a time. Each
 * start_ method reads one element's attributes and each data_ method takes one element's text, and
 * all of them write into the shared m_config and into m_exportCfg, the exporter settings attached
 * to it. Element order matters: the ReportConfig element creates m_exportCfg, the risk-trend
 * options elements gate their axis elements, and Email settings gate recipients. Database
 * credentials are re-encrypted with the supplied certificate and stored as exporter properties,
 * with the key blob split into numbered parts. reset discards the built config and starts a fresh
 * default one.
 */
package com.belbeno.nexpose.report;

import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.auth.UserCredentials;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.locale.ILocaleProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.dao.PolicySurrogateID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.report.ReportTemplateID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.localization.LocalizationUtils;
import com.belbeno.nexpose.datastore.EncryptedUserCredentials;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.report.service.ReportTemplateServiceException;
import com.belbeno.scheduler.Repeater;
import com.belbeno.scheduler.RepeaterImporter;
import com.belbeno.scheduler.Schedule;
import com.belbeno.util.DateFormatISO8601;
import com.belbeno.util.TimeUtils;
import com.belbeno.xml.SAXReflectImporter;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Validation failures are raised as SAXParseException carrying m_locator, so the error points at
 * the offending element.
 */
public class ReportConfigImporter extends SAXReflectImporter
{
    /**
     * The only accepted values for sendAs, sendToAclAs and sendToOwnerAs. checkValidEmailAttribute
     * matches them exactly and case-sensitively, after the callers have trimmed the value.
     */
    private static final String[] EMAIL_ATTR = {"url", "file", "zip"};

    /**
     * Used only by data_credentials, to turn the encrypted credentials text back into plain user
     * credentials before they are re-encrypted with m_cert.
     */
    private final ReportDecryptor m_reportDecryptor;
    /**
     * Encrypts database credentials. It is passed both when building EncryptedUserCredentials and
     * when producing the key blob.
     */
    private final Certificate m_cert;
    /**
     * The config being built. It is mutated by every handler and replaced with a fresh instance by
     * reset.
     */
    private ReportConfig m_config;
    /**
     * Null until start_ReportConfig builds it from the format, and null again after reset. The
     * DBExport, param, credentials and location handlers write their properties into it.
     */
    private ReportExporterConfig m_exportCfg;
    /**
     * Holds the name from start_param until data_param pairs it with a value; data_param then
     * clears it.
     */
    private String m_param;
    private final SiloID m_siloID;
    /**
     * Owner given to every fresh config. An owner attribute on the ReportConfig element overrides
     * it.
     */
    private int m_defaultOwner;

    public ReportConfigImporter(final ReportDecryptor reportDecryptor, int defaultOwner, final Certificate cert, SiloID siloID)
            throws ReportTemplateServiceException
    {
        m_reportDecryptor = reportDecryptor;
        m_cert = cert;
        // This must be assigned before newReportConfig runs, because that method reads
        // m_defaultOwner to set the new config's owner.
        m_defaultOwner = defaultOwner;
        // The template-service lookup inside newReportConfig can throw
        // ReportTemplateServiceException, which is why the constructor declares it.
        m_config = newReportConfig();
        m_exportCfg = null;
        m_param = null;
        m_siloID = siloID;
    }

    /**
     * Returns the live object the handlers have been mutating. After reset this call returns a
     * different object, so take the result before resetting.
     */
    public ReportConfig getReportConfig()
    {
        return m_config;
    }

    // ReportConfig methods
    public final void start_ReportConfig(Attributes attr)
            throws SAXException, SQLException, ReportTemplateServiceException
    {
        // The id is required and must parse as an int. For example, "12" sets ReportConfigID(silo,
        // 12), "-1" keeps the NEW_CONFIG_ID of the fresh config, and "abc" is rejected.
        String id = attr.getValue("id");
        if ((id == null) || (id.length() == 0))
        {
            throw new SAXParseException("ReportConfig id must be specified", m_locator);
        }
        try
        {
            int idInt = Integer.parseInt(id);
            // If the id equals -1 then there's a new report config ready to be created so the id shouldn't be set
            if (idInt != -1)
            {
                m_config.setID(new ReportConfigID(m_siloID, idInt));
            }
        }
        catch (NumberFormatException e)
        {
            throw new SAXParseException("Invalid ReportConfig id: " + id, m_locator);
        }

        String name = attr.getValue("name");
        // A name that is blank after trimming is rejected, but the stored name is the untrimmed
        // value.
        if ((name == null) || (name.trim().length() == 0))
        {
            throw new SAXParseException("ReportConfig name must be specified", m_locator);
        }
        m_config.setName(name);

        // The owner is optional. When it is absent or empty, the default owner set by
        // newReportConfig stays.
        String owner = attr.getValue("owner");
        if ((owner != null) && (owner.length() != 0))
        {
            try
            {
                m_config.setOwner(Integer.parseInt(owner));
            }
            catch (NumberFormatException e)
            {
                throw new SAXParseException("Invalid report owner id: " + owner, m_locator);
            }
        }

        String timezone = attr.getValue("timezone");
        // A blank timezone is ignored and the config keeps whatever timezone it already had. A
        // non-blank value must be a valid zone ID.
        if (timezone != null && timezone.trim().length() > 0)
        {
            if (!TimeUtils.isValidTimeZoneID(timezone))
            {
                throw new SAXParseException("Invalid timezone: " + timezone, m_locator);
            }
            else
            {
                m_config.setTimezone(timezone);
            }
        }

        String language = attr.getValue("language");
        // An absent language falls back to the default locale. A language attribute that is
        // present but empty is an error, not a fallback.
        if(language != null)
        {
            if(language.isEmpty())
            {
                throw new SAXParseException("Language must not be empty if supplied", m_locator);
            }
            else
            {
                Locale locale = LocalizationUtils.toLocale(language);
                m_config.setLanguage(locale);
            }
        }
        else
        {
            m_config.setLanguage(ILocaleProvider.DEFAULT_LOCALE);
        }

        String format = attr.getValue("format");
        // The format is required. ReportFormat.fromID runs outside the try below, so only failures
        // while building the exporter config are reported as an invalid format.
        if ((format == null) || (format.length() == 0))
        {
            throw new SAXParseException("ReportFormat must be specified", m_locator);
        }
        ReportFormat reportFormat = ReportFormat.fromID(format);
        try
        {
            // The same exporter-config object is attached to the config and kept in m_exportCfg,
            // so later property writes through m_exportCfg reach the config.
            m_exportCfg = new ReportExporterConfig(reportFormat);
            m_config.setExporterConfig(m_exportCfg);
        }
        catch (Exception e)
        {
            throw new SAXParseException("Invalid ReportFormat: " + format, m_locator);
        }

        // Construct the ReportTemplate
        if (reportFormat.getTemplateType() != ReportFormat.ReportFormatTemplateType.NOT_TEMPLATED)
        {
            String templateID = attr.getValue("template-id");
            // The two listed template ids require the format string to be exactly "rtf". This
            // check runs before the missing-id check and throws an unchecked exception rather than
            // a parse error.
            if (templateID != null &&
                    (templateID.equals("pci-executive-summary-v12") ||
                    templateID.equals("pci-attestation-v12")) &&
                    !format.equals("rtf"))
            {
                throw new RuntimeException("The specified format must be RTF.");
            }

            if ((templateID == null) || (templateID.length() == 0))
            {
                throw new SAXParseException("ReportConfig template-id must be specified", m_locator);
            }

            IReportTemplateService service = NexsharedAvoidUsingMeBeanProvider.getReportTemplateService();
            // Only templates the service reports as available are accepted. A null result is
            // reported as an invalid template-id.
            ReportTemplate template = service.getAvailableReportTemplate(new ReportTemplateID(templateID));
            if (template == null)
            {
                throw new SAXParseException("Invalid Report template-id: " + templateID, m_locator);
            }

            m_config.setTemplate(template);
        }
    }

    public final void start_Filters(Attributes attr) throws SAXException
    {
        // Noop
    }

    /**
     * Both type and id are required. The type is lowercased before dispatch, so "Site" and "site"
     * take the same branch. Numeric filter types parse the id into a typed ID, and the remaining
     * types store the raw id string as a named filter entry.
     */
    public final void start_filter(Attributes attr) throws SAXException
    {
        String filterType = attr.getValue("type");

        if (filterType == null || filterType.isEmpty())
        {
            throw new SAXParseException("Filter type must be specified.", m_locator);
        }
        filterType = filterType.toLowerCase();

        String id = attr.getValue("id");

        if (id == null || id.isEmpty())
        {
            throw new SAXParseException("Filter id must be specified.", m_locator);
        }

        if ("site".equals(filterType))
        {
            try
            {
                // A non-numeric or out-of-int-range id such as "x1" ends up in the catch below as
                // an invalid site.
                m_config.addSite(new SiteID(Integer.parseInt(id)));
            }
            catch (NumberFormatException nfe)
            {
                throw new SAXParseException("Invalid Site ID in filter", m_locator);
            }
        }
        else if ("tag".equalsIgnoreCase(filterType))
        {
            try
            {
                m_config.addTag(new TagID(Integer.parseInt(id)));
            }
            catch (NumberFormatException nfe)
            {
                throw new SAXParseException("Invalid Tag ID in filter", m_locator);
            }
        }
        else if ("group".equals(filterType))
        {
            try
            {
                m_config.addAssetGroup(new AssetGroupID(Integer.parseInt(id)));
            }
            catch (NumberFormatException nfe)
            {
                throw new SAXParseException("Invalid Asset Group ID in filter", m_locator);
            }
        }
        else if ("device".equals(filterType))
        {
            try
            {
                // Asset and scan ids are parsed as long, unlike site, tag and group ids, which are
                // parsed as int.
                m_config.addAsset(new AssetID(Long.parseLong(id)));
            }
            catch (NumberFormatException nfe)
            {
                throw new SAXParseException("Invalid DeviceFilter id", m_locator);
            }
        }
        else if ("scan".equals(filterType))
        {
            // "last" records the useOnlyMostRecentScan flag with value "1" instead of a scan id.
            // start_Baseline checks that same flag.
            if ("last".equals(id))
            {
                m_config.addFilter("useOnlyMostRecentScan", "1");
            }
            else
            {
                try
                {
                    long scanid = Long.parseLong(id);
                    m_config.addScan(new ScanID(scanid));
                }
                catch (NumberFormatException nfe)
                {
                    throw new SAXParseException("Invalid ScanFilter id", m_locator);
                }
            }
        }
        else if ("vuln-severity".equals(filterType))
        {
            try
            {
                int severity = Integer.parseInt(id);

                // The valid range is 0 to 10 inclusive: "10" passes and "11" or "-1" fail. This
                // exception is not a NumberFormatException, so it propagates past the catch below.
                // The stored value is the original id string.
                if (severity < 0 || severity > 10)
                {
                    throw new SAXParseException("Invalid vuln severity filter", m_locator);
                }
            }
            catch (NumberFormatException nfe)
            {
                throw new SAXParseException("Invalid vuln severity filter", m_locator);
            }

            m_config.addFilter("vuln-severity", id);
        }
        else if ("policy-listing".equals(filterType))
        {
            try
            {
                // The ID object is built only to validate the id. NumberFormatException is a
                // subclass of IllegalArgumentException, so a non-numeric id such as "abc" is
                // caught here as well.
                new PolicySurrogateID(Long.parseLong(id));
            }
            catch (IllegalArgumentException e)
            {
                throw new SAXParseException("Invalid policy listing filter.", m_locator);
            }

            m_config.addFilter("policy-listing", id);
        }
        else if("policy-organization".equals(filterType))
        {
            // Policy-organization, validated-vulns-only and the cyberscope entries are stored as
            // given, with no validation of the id.
            m_config.addFilter("policy-organization", id);
        }
        else if("validated-vulns-only".equals(filterType))
        {
            m_config.addFilter("validated-vulns-only", id);
        }
        else if("vuln-status".equals(filterType))
        {
            // The status is valid only if VulnerabilityStatusFilter.getFilter recognises it.
            // Otherwise the element is rejected.
            if(VulnerabilityStatusFilter.getFilter(id) == null)
            {
                throw new SAXParseException("Invalid vuln-status filter status:" + id, m_locator);
            }
            m_config.addFilter("vuln-status", id);
        }
        else if("cyberscope-component".equals(filterType))
        {
            m_config.addFilter("cyberscope-component", id);
        }
        else if("cyberscope-bureau".equals(filterType))
        {
            m_config.addFilter("cyberscope-bureau", id);
        }
        else if("cyberscope-enclave".equals(filterType))
        {
            m_config.addFilter("cyberscope-enclave", id);
        }
        else if("vuln-categories".equals(filterType))
        {
            //Only one vulnerability category filter is supported.
            if(m_config.hasFilter(filterType))
            {
                throw new SAXParseException("Only one vulnerability category filter is allowed.", m_locator);
            }

            // The stored value is the string form of a VulnCategoryFilter built from the id, not
            // the raw id.
            m_config.addFilter("vuln-categories", new VulnCategoryFilter(id).toString());
        }
        else if("query".equals(filterType)) //Limit a report to one query filter
        {
            if(m_config.hasFilter(filterType))
            {
                throw new SAXParseException("Only one query filter is allowed.", m_locator);
            }

            m_config.addFilter("query", id);
        }
        else if("version".equals(filterType)) //Limit report to one vulnerability version
        {
            if(m_config.hasFilter(filterType))
            {
                throw new SAXParseException("Only one version filter is allowed.", m_locator);
            }

            m_config.addFilter("version", id);
        }
        else
        {
            // Unknown filter types do not fail the import. They are logged and skipped.
            LoggerConstants.DEFAULT_LOGGER.warn("Encountered an unsupported report configuration filter: type={}, id={}.",
                    filterType, id);
        }
    }

    /**
     * This older element form adds a site like the "site" branch of start_filter, but with its own
     * error messages. The asset-group and device forms below follow the same pattern.
     */
    @Deprecated
    public final void start_SiteFilter(Attributes attr) throws SAXException
    {
        String siteID = attr.getValue("id");
        if ((siteID == null) || (siteID.length() == 0))
        {
            throw new SAXParseException("SiteFilter id must be specified", m_locator);
        }
        try
        {
            m_config.addSite(new SiteID(Integer.parseInt(siteID)));
        }
        catch (NumberFormatException e)
        {
            throw new SAXParseException("Invalid SiteFilter id", m_locator);
        }
    }

    @Deprecated
    public final void start_AssetGroupFilter(Attributes attr) throws SAXException
    {
        String groupID = attr.getValue("id");
        if ((groupID == null) || (groupID.length() == 0))
        {
            throw new SAXParseException("AssetGroupFilter id must be specified", m_locator);
        }
        try
        {
            m_config.addAssetGroup(new AssetGroupID(Integer.parseInt(groupID)));
        }
        catch (NumberFormatException e)
        {
            throw new SAXParseException("Invalid AssetGroupFilter id", m_locator);
        }
    }

    @Deprecated
    public final void start_DeviceFilter(Attributes attr) throws SAXException
    {
        String deviceID = attr.getValue("id");
        if ((deviceID == null) || (deviceID.length() == 0))
        {
            throw new SAXParseException("DeviceFilter id must be specified", m_locator);
        }
        try
        {
            // As in start_filter, device ids are parsed as long.
            m_config.addAsset(new AssetID(Long.parseLong(deviceID)));
        }
        catch (NumberFormatException e)
        {
            throw new SAXParseException("Invalid DeviceFilter id", m_locator);
        }
    }

    /**
     * A compareTo of "first" or "previous" is taken as a keyword. Any other non-empty value must
     * be an ISO 8601 date read in GMT, and it is stored as epoch milliseconds.
     */
    public final void start_Baseline(Attributes attr) throws SAXException
    {
        String baseline = attr.getValue("compareTo");
        if ((baseline == null) || (baseline.length() == 0))
        {
            //...no date specified, so no baseline comparison will take place.
        }
        else
        {
            if ("first".equals(baseline))
            {
                m_config.baselineCompareFirstScan();
            }
            else if ("previous".equals(baseline))
            {
                m_config.baselineComparePreviousScan();
            }
            else
            {
                DateFormatISO8601 formatter = new DateFormatISO8601();
                formatter.setTimeZone(TimeUtils.GMT);
                try
                {
                    Date d = formatter.parse(baseline);
                    m_config.baselineCompareDate(d.getTime());
                }
                catch (Throwable t)
                {
                    throw new SAXParseException("Invalid baseline comparison date.", m_locator);
                }
            }
        }

        //ensure report is only using most recent scan data
        Iterator<String> mostRecentScanDataItr = m_config.getFilterData("useOnlyMostRecentScan");
        // Whether or not a baseline was given, a baseline element forces most-recent-scan data. If
        // the flag is missing it is added as "1". If it is present, only its first value is
        // checked, and any value other than "1" is rejected.
        if (mostRecentScanDataItr == null || !mostRecentScanDataItr.hasNext())
        {
            m_config.addFilter("useOnlyMostRecentScan", "1");
        }
        else
        {
            String mostRecentScanDataOptionValue = mostRecentScanDataItr.next();
            if (!"1".equals(mostRecentScanDataOptionValue))
            {
                throw new SAXParseException("Baseline reports can only be generated with the most recent scan data option set", m_locator);
            }
        }
    }

    public final void start_Generate(Attributes attr) throws SAXException
    {
        // after-scan takes priority when both attributes are "1". Any value other than "1",
        // including absent, falls through to THIS_TIME_ONLY.
        if ("1".equals(attr.getValue("after-scan")))
        {
            m_config.setReportFrequency(ReportFrequency.EVERY_SCAN);
        }
        else if ("1".equals(attr.getValue("schedule")))
        {
            m_config.setReportFrequency(ReportFrequency.SCHEDULE);
        }
        else
        {
            m_config.setReportFrequency(ReportFrequency.THIS_TIME_ONLY);
        }
    }

    /**
     * Every Schedule element adds its repeater to one shared Schedule, created on first use. It
     * also forces SCHEDULE frequency, so a Generate element that comes after it can still change
     * the frequency.
     */
    public final void start_Schedule(Attributes attr) throws SAXException
    {
        Repeater repeater = RepeaterImporter.parseRepeater(attr, m_locator);
        m_config.setReportFrequency(ReportFrequency.SCHEDULE);
        if (m_config.getSchedule() == null)
        {
            m_config.setSchedule(new Schedule());
        }

        m_config.getSchedule().addRepeater(repeater);
    }

    public final void start_Delivery(Attributes attr) throws SAXException
    {
        // Noop
    }

    public final void start_Storage(Attributes attr) throws SAXException
    {
        String storeOnServer = attr.getValue("storeOnServer");

        // Storing on the server defaults to true when the attribute is absent or empty. Only "1"
        // keeps it on, so values such as "0" or "true" turn it off.
        if ((storeOnServer == null) || (storeOnServer.length() == 0))
        {
            //...always store on server by default
            m_config.setStoreOnServer(true);
        }
        else
        {
            m_config.setStoreOnServer("1".equals(storeOnServer));
        }
    }

    /**
     * Any location element turns on storing a copy on the server. An empty path falls back to a
     * placeholder pattern. This writes to m_exportCfg, so the ReportConfig element must have been
     * handled first.
     */
    public final void data_location(String path)
    {
        m_config.setStoreCopyOnServer(true);

        if ((path == null) || (path.length() == 0))
        {
            m_exportCfg.setProperty("reportCopyLocation", "$(report_name)/$(date)/$(time)");
        }
        else
        {
            m_exportCfg.setProperty("reportCopyLocation", path);
        }
    }

    public final void start_Email(Attributes attr) throws SAXException
    {
        // sendAs is trimmed and must be one of the three accepted values. "url" is accepted but
        // sets nothing here.
        String sendAsValue = attr.getValue("sendAs");
        if (sendAsValue != null)
        {
            sendAsValue = sendAsValue.trim();
            if (!checkValidEmailAttribute(sendAsValue))
            {
                throw new SAXParseException("Invalid sendAs email attribute value: " + sendAsValue, m_locator);
            }
        }
        if ("file".equals(sendAsValue))
        {
            m_config.setSendEmailAttachment(true);
        }
        else if ("zip".equals(sendAsValue))
        {
            m_config.setZipAttachments(true);
        }
        
        String toAllAuthorizedValue = attr.getValue("toAllAuthorized");
        // toAllAuthorized applies only when a file or zip attachment is already enabled, by sendAs
        // just above or by an earlier Email element. Otherwise the attribute is ignored.
        if ((toAllAuthorizedValue != null) && (toAllAuthorizedValue.length() != 0) && (m_config.getSendEmailAttachment() || m_config.getZipAttachments()) )
        {
            m_config.setSendToAllAuthorizedUsers("1".equals(toAllAuthorizedValue));
        }

        String sendToAclAsValue = attr.getValue("sendToAclAs");
        if (sendToAclAsValue != null)
        {
            sendToAclAsValue = sendToAclAsValue.trim();
            if (!checkValidEmailAttribute(sendToAclAsValue))
            {
                throw new SAXParseException("Invalid sendToAclAs email attribute value: " + sendToAclAsValue, m_locator);
            }
        }
        if ("url".equals(sendToAclAsValue))
        {
            m_config.setSendEmailLinkForAcl(true);
        }
        else if ("file".equals(sendToAclAsValue))
        {
            m_config.setSendEmailAttachmentForAcl(true);
        }
        else if ("zip".equals(sendToAclAsValue))
        {
            m_config.setZipAttachmentsForAcl(true);
        }

        String sendToOwnerAsValue = attr.getValue("sendToOwnerAs");
        if (sendToOwnerAsValue != null)
        {
            String sendToOwnerAs = sendToOwnerAsValue.trim();
            if (!checkValidEmailAttribute(sendToOwnerAs))
            {
                throw new SAXParseException("Invalid sendToOwnerAs email attribute value: " + sendToOwnerAs, m_locator);
            }
            // If sendToAclAs is also specified, its value must match sendToOwnerAs
            if ((sendToAclAsValue != null) && (!sendToOwnerAs.equals(sendToAclAsValue)))
            {
                throw new SAXParseException("sendToAclAs and sendToOwnerAs email attributes should have same value", m_locator);
            }
            if ("file".equals(sendToOwnerAs))
            {
                m_config.setSendEmailAttachmentForOwner(true);
            }
            else if ("zip".equals(sendToOwnerAs))
            {
                m_config.setZipAttachmentsForOwner(true);
            }
            else if ("url".equals(sendToOwnerAs))
            {
                m_config.setSendEmailLinkForOwner(true);
            }
        }
    }

    public final void start_Recipients(Attributes attr) throws SAXException
    {
        // Noop
    }

    public final void data_Recipient(String recipient) throws SAXException
    {
        // Recipients are kept only when an earlier Email element enabled file or zip attachments.
        // Otherwise they are dropped without an error. Addresses are lowercased before storing.
        if ((recipient != null) && (recipient.length() != 0) && ( m_config.getSendEmailAttachment() || m_config.getZipAttachments() ) )
        {
            m_config.addRecipient(recipient.toLowerCase());
        }
    }

    /**
     * An empty server or sender is ignored and leaves any earlier value in place.
     */
    public final void data_SmtpRelayServer(String server) throws SAXException
    {
        if ((server != null) && (server.length() != 0))
        {
            m_config.setSMTPServer(server);
        }
    }

    public final void data_Sender(String sender) throws SAXException
    {
        if ((sender != null) && (sender.length() != 0))
        {
            m_config.setEmailSender(sender);
        }
    }

    public final void start_DBExport(Attributes attr) throws SAXException
    {
        // The type is matched case-sensitively against three supported database types. Each maps
        // to a JDBC driver class name and a connection-string template with $(...) placeholders.
        // Anything else is rejected.
        String dbtype = attr.getValue("type");
        String className = null;
        String connectStr = null;

        if ((dbtype == null) || (dbtype.length() == 0))
        {
            throw new SAXParseException("Database type must be specified.", m_locator);
        }
        else if ("oracle".equals(dbtype))
        {
            className = "oracle.jdbc.OracleDriver";
            connectStr = "jdbc:oracle:thin:@$(server):$(port):$(sid)";
        }
        else if ("mssql".equals(dbtype))
        {
            className = "net.sourceforge.jtds.jdbc.Driver";
            connectStr = "jdbc:jtds:sqlserver://$(server):$(port)/$(database)";
        }
        else if ("mysql".equals(dbtype))
        {
            className = "com.mysql.jdbc.Driver";
            connectStr = "jdbc:mysql://$(server):$(port)/$(database)";
        }
        else
        {
            throw new SAXParseException("Unsupported database type specified.", m_locator);
        }

        // m_exportCfg must already exist here, which means the ReportConfig element has to come
        // first.
        m_exportCfg.setProperty("jdbcClassName", className);
        m_exportCfg.setProperty("jdbcConnectString", connectStr);
    }

    /**
     * The name is held in m_param until data_param stores the value under "jdbcParam_" plus that
     * name.
     */
    public final void start_param(Attributes attr) throws SAXException
    {
        m_param = attr.getValue("name");
        if ((m_param == null) || (m_param.length() == 0))
        {
            throw new SAXParseException("param name must be specified.", m_locator);
        }
    }

    public final void data_param(String param) throws SAXException
    {
        if ((param == null) || (param.length() == 0))
        {
            throw new SAXParseException("Value must be specified for param " + m_param, m_locator);
        }
        // m_param is cleared after each value, so every param value needs its own preceding
        // start_param.
        m_exportCfg.setProperty("jdbcParam_" + m_param, param);
        m_param = null;
    }

    public final void start_credentials(Attributes attr) throws SAXException
    {
        // Missing userid, password and realm attributes become empty strings. Encryption happens
        // only when a userid or password is non-empty; a realm on its own is skipped.
        String userid = attr.getValue("userid");
        if (userid == null)
        {
            userid = "";
        }
        String password = attr.getValue("password");
        if (password == null)
        {
            password = "";
        }
        String realm = attr.getValue("realm");
        if (realm == null)
        {
            realm = "";
        }

        if ((userid.length() != 0) || (password.length() != 0))
        {
            UserCredentials creds = new UserCredentials(userid, password, realm);

            try
            {
                // The credentials are encrypted against m_cert. The key blob is stored in parts,
                // and the username, password and realm blobs are stored whole.
                EncryptedUserCredentials euc = new EncryptedUserCredentials(creds, m_cert);
                String keyBlob = euc.toKeyBlob(m_cert);
                String realmBlob = euc.toRealmBlob();
                String userBlob = euc.toUsernameBlob();
                String passBlob = euc.toPasswordBlob();

                // break up the key blob into parts of at most 250 characters
                final int size = 250;
                // Ceiling division. For example, a 600-character blob gives (599/250)+1 = 3 parts
                // of 250, 250 and 100 characters. An empty blob gives (-1/250)+1 = 1, because int
                // division truncates toward zero, and that single part is empty.
                int parts = ((keyBlob.length() - 1) / size) + 1;
                String kpart;

                // The part count is stored so the parts, numbered from 1, can be reassembled in
                // order.
                m_exportCfg.setProperty("jdbcCryptParts", String.valueOf(parts));

                for (int i = 1; i <= parts; i++)
                {
                    // Each pass takes the leading 250 characters and shortens keyBlob. The last
                    // pass stores whatever remains, which is at most 250 characters.
                    if (keyBlob.length() <= size)
                    {
                        kpart = keyBlob;
                    }                    
                    else
                    {
                        kpart = keyBlob.substring(0, size);
                        keyBlob = keyBlob.substring(size);
                    }
                    m_exportCfg.setProperty("jdbcCryptPart_" + String.valueOf(i), kpart);
                }

                m_exportCfg.setProperty("jdbcUsername", userBlob);
                m_exportCfg.setProperty("jdbcPassword", passBlob);
                m_exportCfg.setProperty("jdbcRealm", realmBlob);
            }
            catch (GeneralSecurityException gse)
            {
                // A security failure becomes a parse error and keeps the underlying message.
                throw new SAXParseException("Error while adding database credentials: " + gse.getMessage(), m_locator);
            }
        }
    }

    /**
     * The element text is treated as encrypted credentials: decrypted with m_reportDecryptor, then
     * re-encrypted with m_cert. It writes the same properties as start_credentials, so whichever
     * of the two runs later sets those values.
     */
    public final void data_credentials(String creds) throws SAXException
    {
        if ((creds == null) || (creds.length() == 0))
        {
            return;
        }

        EncryptedCredentials ec = new EncryptedCredentials(creds);
        if (ec != null)
        {
            try
            {
                UserCredentials uc = m_reportDecryptor.decrypt(ec);
                EncryptedUserCredentials euc = new EncryptedUserCredentials(uc, m_cert);
                String keyBlob = euc.toKeyBlob(m_cert);
                String realmBlob = euc.toRealmBlob();
                String userBlob = euc.toUsernameBlob();
                String passBlob = euc.toPasswordBlob();

                // break up the key blob into parts of at most 250 characters
                final int size = 250;
                // The same ceiling division as in start_credentials: a 251-character blob yields 2
                // parts, of 250 and 1 characters.
                int parts = ((keyBlob.length() - 1) / size) + 1;
                String kpart;

                m_exportCfg.setProperty("jdbcCryptParts", String.valueOf(parts));

                for (int i = 1; i <= parts; i++)
                {
                    if (keyBlob.length() <= size)
                    {
                        kpart = keyBlob;
                    }
                    else
                    {
                        kpart = keyBlob.substring(0, size);
                        keyBlob = keyBlob.substring(size);
                    }
                    m_exportCfg.setProperty("jdbcCryptPart_" + String.valueOf(i), kpart);
                }

                m_exportCfg.setProperty("jdbcUsername", userBlob);
                m_exportCfg.setProperty("jdbcPassword", passBlob);
                m_exportCfg.setProperty("jdbcRealm", realmBlob);
            }
            catch (GeneralSecurityException gse)
            {
                throw new SAXParseException("Error while adding database credentials: " + gse.getMessage(), m_locator);
            }
        }
    }

    public final void start_CSVExport(Attributes attr) throws SAXException
    {
        // Noop
    }

    public final void start_XMLExport(Attributes attr) throws SAXException
    {
        // Noop
    }

    /**
     * Each user element adds one numeric user id to the config. Non-numeric ids are rejected.
     */
    public final void start_user(Attributes attr) throws SAXException
    {
        String userid = attr.getValue("id");
        if ((userid == null) || (userid.length() == 0))
        {
            throw new SAXParseException("user id must be specified", m_locator);
        }
        try
        {
            m_config.addUser(Integer.parseInt(userid));
        }
        catch (NumberFormatException e)
        {
            throw new SAXParseException("Invalid user id in user", m_locator);
        }
    }

    public final void start_RiskTrendConfig(Attributes attr)
            throws SAXException
    {
        String useAssetGroupMemberships = attr.getValue("useAssetGroupMemberships");
        String useTagMemberships = attr.getValue("useTagMemberships");
        String trendDateRange = attr.getValue("trendDateRange");

        RiskTrendProperties rt = new RiskTrendProperties();
        // Only "1" enables a membership option. For tags, an absent attribute is checked
        // explicitly and also gives false.
        rt.setUseAssetGroupMembership("1".equals(useAssetGroupMemberships));
        rt.setUseTagMembership(useTagMemberships != null && useTagMemberships.equals("1"));

        // A new RiskTrendProperties object replaces any earlier one on the config, so this element
        // must come before the options and axis elements that modify it.
        RiskTrendProperties.DateRangeOption dateRangeOption = RiskTrendProperties.DateRangeOption.getDateRangeOption(trendDateRange);
        rt.setDateRangeOption(dateRangeOption);

        if(dateRangeOption == RiskTrendProperties.DateRangeOption.CUSTOM_RANGE ||
                dateRangeOption == RiskTrendProperties.DateRangeOption.CUSTOM_START_DATE)
        {
            String trendStartDate = attr.getValue("trendStartDate");
            String trendEndDate = attr.getValue("trendEndDate");

            DateFormatISO8601 formatter = new DateFormatISO8601();
            formatter.setTimeZone(TimeUtils.GMT);

            // The start date is read for both custom options and the end date only for
            // CUSTOM_RANGE. Both are ISO 8601 in GMT. An empty or absent date is skipped rather
            // than rejected.
            if ((trendStartDate != null) && (trendStartDate.length() != 0))
            {
                try
                {
                    rt.startDate(formatter.parse(trendStartDate));
                }
                catch (Throwable t)
                {
                    throw new SAXParseException("Invalid date.", m_locator);
                }
            }

            if (trendEndDate != null && trendEndDate.length() != 0 &&
                    dateRangeOption == RiskTrendProperties.DateRangeOption.CUSTOM_RANGE)
            {
                try
                {
                    Date d = formatter.parse(trendEndDate);
                    rt.endDate(d);
                }
                catch (Throwable t)
                {
                    throw new SAXParseException("Invalid date.", m_locator);
                }
            }
        }

        m_config.setRiskTrendProperties(rt);
    }

    public final void start_AllAssetRiskTrend(Attributes attr)
            throws SAXException
    {
        // An absent enabled attribute defaults to "0". Any value other than "1" disables the
        // option. The options handlers below follow the same rule.
        String enabled = attr.getValue("enabled");
        if (enabled == null)
        {
            enabled = "0";
        }

        m_config.getRiskTrendProperties().setShowAllAssetsRisk(enabled.equals("1"));
    }

    public final void start_AggregateAxis(Attributes attr)
            throws SAXException
    {
        RiskTrendProperties rt = m_config.getRiskTrendProperties();
        // The axis setting applies only if an earlier AllAssetRiskTrend element enabled all-assets
        // risk. Otherwise the element is ignored, so element order decides whether it takes
        // effect.
        if (rt.getShowAllAssetsRisk())
        {
            String enabled = attr.getValue("enabled");
            if (enabled == null)
            {
                enabled = "0";
            }
            rt.setShowAllAssetsAggregateRisk(enabled.equals("1"));
        }
    }

    public final void start_SecondAxis(Attributes attr)
            throws SAXException
    {
        RiskTrendProperties rt = m_config.getRiskTrendProperties();
        if (rt.getShowAllAssetsRisk())
        {
            // Unlike the other axis handlers, an absent value here defaults to the empty string
            // rather than "0" before the trend option is looked up.
            String value = attr.getValue("value");
            if (value == null)
            {
                value = "";
            }

            rt.setAllAssetsTrendOption(RiskTrendProperties.AllAssetsTrendOption.getTrendOption(value));
        }
    }

    public final void start_SiteRiskTrendOptions(Attributes attr)
            throws SAXException
    {
        String enabled = attr.getValue("enabled");
        if (enabled == null)
        {
            enabled = "0";
        }

        m_config.getRiskTrendProperties().setShowHighestRiskSites(enabled.equals("1"));
    }

    public final void start_SiteAxis(Attributes attr)
            throws SAXException
    {
        RiskTrendProperties rt = m_config.getRiskTrendProperties();
        // This takes effect only if SiteRiskTrendOptions enabled highest-risk sites first. An
        // absent value is looked up as "0".
        if (rt.getShowHighestRiskSites())
        {
            String value = attr.getValue("value");
            if (value == null)
            {
                value = "0";
            }

            rt.setHighestRiskSitesTrendOption(RiskTrendProperties.AssetCollectionRiskTrendOption.getRiskTrendOption(value));
        }
    }

    public final void start_GroupRiskTrendOptions(Attributes attr)
            throws SAXException
    {
        String enabled = attr.getValue("enabled");
        if (enabled == null)
        {
            enabled = "0";
        }

        m_config.getRiskTrendProperties().setShowHighestRiskAssetGroup(enabled.equals("1"));
    }

    public final void start_TagRiskTrendOptions(Attributes attr)
            throws SAXException
    {
        String enabled = attr.getValue("enabled");
        if (enabled == null)
        {
            enabled = "0";
        }

        m_config.getRiskTrendProperties().setShowHighestRiskTag(enabled.equals("1"));
    }

    public final void start_GroupAxis(Attributes attr)
            throws SAXException
    {
        RiskTrendProperties rt = m_config.getRiskTrendProperties();
        // The group axis depends on GroupRiskTrendOptions, and the tag axis below on
        // TagRiskTrendOptions. Each is ignored unless its options element enabled the feature.
        if (rt.getShowHighestRiskAssetGroup())
        {
            String value = attr.getValue("value");
			if (value == null)
			{
				value = "0";
			}

            rt.setHighestRiskAssetGroupTrendOption(RiskTrendProperties.AssetCollectionRiskTrendOption.getRiskTrendOption(value));
        }
    }

    public final void start_TagAxis(Attributes attr)
            throws SAXException
    {
        RiskTrendProperties rt = m_config.getRiskTrendProperties();
        if (rt.getShowHighestRiskTag())
        {
            String value = attr.getValue("value");
			if (value == null)
			{
				value = "0";
			}

            rt.setHighestRiskTagTrendOption(RiskTrendProperties.AssetCollectionRiskTrendOption.getRiskTrendOption(value));
        }
    }

    public final void start_AssetRiskTrendOptions(Attributes attr)
            throws SAXException
    {
        String enabled = attr.getValue("enabled");
        if (enabled == null)
        {
            enabled = "0";
        }

        m_config.getRiskTrendProperties().setShowHighestRiskAssets(enabled.equals("1"));
    }

    @Override
    public void reset()
    {
        // The base state is cleared first. Then a fresh default config replaces the built one so
        // the importer can handle another document.
        super.reset();

        // create a new report config to start with
        try
        {
            // reset cannot declare the checked template-service exception, so any failure is
            // wrapped in a RuntimeException with its cause.
            m_config = newReportConfig();
        }
        catch (Throwable t)
        {
            throw new RuntimeException("Failed to create empty report config", t);
        }

        // The exporter config stays null until the next ReportConfig element builds one for the
        // new config.
        m_exportCfg = null;
        m_param = null;
    }

    private boolean checkValidEmailAttribute(String attrValue)
    {
        // This is a linear scan over the three accepted values with an exact, case-sensitive
        // match. Callers pass only non-null, trimmed values.
        boolean found = false;
        for (String attr : EMAIL_ATTR)
        {
            if (attrValue.equals(attr))
            {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Instantiates a new, empty ReportConfig object.
     * @return the new ReportConfig
     */
    private ReportConfig newReportConfig() throws ReportTemplateServiceException {
        // The template service is fetched on every call, because both the constructor and reset
        // build configs through this method.
        IReportTemplateService templateService =
                NexsharedAvoidUsingMeBeanProvider.getReportTemplateService();

        // A fresh config starts with NEW_CONFIG_ID, the placeholder name "New Report" and the
        // "audit-report" template. start_ReportConfig later overwrites the id, name and template.
        ReportConfig rc = new ReportConfig(ReportConfig.NEW_CONFIG_ID, "New Report", 1,
                templateService.getReportTemplate(new ReportTemplateID("audit-report")));
        // The default owner is applied here so that configs built on reset get the same owner as
        // the first one.
        rc.setOwner(m_defaultOwner);
        return rc;
    }
}
