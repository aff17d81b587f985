/*
 * Builds a scan template object from XML by handling each element as it is parsed: start_ handlers
 * receive an element's attributes and data_ handlers its text, and each one writes settings into
 * the shared m_template. reset() creates that template, so every handler assumes it exists.
 * Several handlers depend on earlier ones: the configVersion from the root element decides which
 * attribute layout is read for port scans and plugin properties, and the General flags gate the
 * later vulnerability, policy and spider settings. A license blob element can decrypt and parse a
 * nested template that replaces the current one. Parse errors are raised as SAXParseException with
 * the current locator.
 */
package com.belbeno.nexpose.scan;

import com.belbeno.io.Base64InputStream;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityCheckID;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.net.NetUtils;
import com.belbeno.net.PortRange;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.scan.config.AssetConfigurationLoggingLevel;
import com.belbeno.scan.config.BaseScanTemplate;
import com.belbeno.scan.config.ScanTemplateDescriptor;
import com.belbeno.search.ISearchConstraint;
import com.belbeno.search.MaxResultsConstraint;
import com.belbeno.search.Search;
import com.belbeno.search.file.DOSFilenamePatternConstraint;
import com.belbeno.search.file.RegexFilenamePatternConstraint;
import com.belbeno.util.ExceptionUtils;
import com.belbeno.util.PatternParser;
import com.belbeno.xml.SAXReflectImporter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * An XML parser that imports a scan template from an XML file.
 */
public class ScanTemplateImporter extends SAXReflectImporter {

    /** The scan template object that is in the process of being imported. */
    protected BaseScanTemplate m_template;

    /** The encrypted scan template service used to decrypt scan template data. */
    protected ScanTemplateCiphers m_scanTemplateCipher;

    /** Maps original check IDs to their overridden assignments.  Never access this directly. Instead use getCheckIDOverride() in order for it to be lazy loaded */
    private java.util.Properties m_checkIDOverrideMap = null;

    /**
     * Taken from the bean provider in the constructor; getCheckIDOverride copes with it being null
     * by leaving check IDs unchanged.
     */
    private final ScanTemplateService m_scanTemplateService;

    /**
     * Constructs an importer using the specified services.
     *
     * @param   encryptedScanTemplateService
     *          The service used to read encrypted template data (if any).
     */
    public ScanTemplateImporter(ScanTemplateCiphers encryptedScanTemplateService) {
        // May be null; data_licenseBlob then rejects any license blob before trying to decrypt it.
        m_scanTemplateCipher = encryptedScanTemplateService;
        // The template service is fetched here in every constructor, including the nested importer
        // that data_licenseBlob creates.
        m_scanTemplateService = NexsharedAvoidUsingMeBeanProvider.getScanTemplateService();
    }

    /**
     * Constructs an importer with no encrypted scan template service (i.e.
     * template must not have encrypted sections).
     */
    public ScanTemplateImporter() {
        // An importer built this way cannot read license blobs, so a blob inside decrypted content
        // is rejected.
        this(null);
    }

    /**
     * @return  The imported scan template object.
     */
    public BaseScanTemplate getScanTemplate() {
        // Returns null until reset() has run. After a license blob it returns the template from
        // the decrypted segment, not the one first created.
        return m_template;
    }

    //
    // <ScanTemplate>
    //

    public final void start_licenseBlob(Attributes attrs) throws SAXException {
        // Only checks placement; the blob itself is handled in data_licenseBlob.
        if (!getParentName().equalsIgnoreCase ("ScanTemplate")) {
            throw new SAXParseException ("licenseBlob must be under <ScanTemplate>", m_locator);
        }
    }

    /**
     * Reads the license option from the enclosing ScanTemplate attributes and records it. If no
     * decrypt cipher exists for that option, the text is ignored. Otherwise the text is treated as
     * ISO-8859-1 Base64, decrypted, and parsed by a fresh importer. The result replaces
     * m_template, so settings parsed before the blob are dropped and later elements update the
     * decrypted template.
     */
    public final void data_licenseBlob(String content) throws SAXException {
        // Every failure inside this try, including the validation SAXExceptions thrown below, is
        // wrapped in one "Could not parse scan template blob" exception. For example, an empty
        // option surfaces with "License option is invalid" as its cause.
        try {
            // Get the license option and check validity.
            Attributes parentAttrs = getParentAttrs();
            if (parentAttrs == null) {
                throw new SAXException("Parent attributes do not specify license option");
            }
            final String option = parentAttrs.getValue("option");
            if (option == null || option.isEmpty()) {
                throw new SAXException("License option is invalid");
            }
            if (m_scanTemplateCipher == null) {
                throw new SAXException("Cannot parse license blob without scan template service");
            }
            // Stored before the cipher lookup, so the option is kept even when the method returns
            // early without decrypting.
            m_template.licenseOption(option);

            final Cipher cipher = ScanTemplateCiphers.getDecryptCipherForOption(option);
            if (cipher == null) {
                // With no cipher for the option, the blob text is skipped and the current template
                // stays as it is.
                return;
            }


            // ISO-8859-1 maps each character to one byte, so the Base64 text becomes bytes without
            // loss before decoding.
            try (Base64InputStream b64In = new Base64InputStream(new ByteArrayInputStream(content.getBytes("ISO-8859-1")))) {
                final CipherInputStream cipherIn = new CipherInputStream(b64In, cipher);
                // The nested importer gets no cipher service, so a licenseBlob inside the
                // decrypted data fails with the no-service error.
                ScanTemplateImporter subImporter = new ScanTemplateImporter();

                // Parse the decrypted data.
                subImporter.parse(cipherIn);

                // Copy options/config settings in the decrypted template segment.
                m_template = subImporter.getScanTemplate();

                // Copy over the license option
                m_template.licenseOption(option);
            }
        } catch (Exception ex) {
            // NumberFormatException, I/O and cipher failures all end up here as the cause.
            throw new SAXException ("Could not parse scan template blob", ex);
        }
    }

    /**
     * Runs on the root element. The config version set here steers the later branches in
     * start_TCPPortScan, start_UDPPortScan, start_CheckHosts and setPluginProperty.
     */
    public final void start_ScanTemplate (Attributes attrs) {
        // A missing id attribute passes null straight to the template.
        m_template.setID(attrs.getValue("id"));

        String configVersionStr = attrs.getValue("configVersion");
        if (configVersionStr == null || configVersionStr.length() == 0) {
            // A missing or empty configVersion counts as 2, so the legacy attribute layout is used
            // for port scans and plugin properties.
            m_template.setConfigVersion(2);
        } else {
            // A non-numeric value throws NumberFormatException, which is not turned into a
            // SAXParseException.
            m_template.setConfigVersion(Integer.parseInt(configVersionStr));
        }
    }

    //
    // <templateDescription>
    //

    public final void start_templateDescription (Attributes attrs)
        throws SAXException
    {
        // Language comes from the element one level up; when it is absent or empty it defaults to
        // en_us, the same fallback data_templateDescription uses.
        String lang = getAncestorAttrs(1).getValue("lang");
        if (lang == null || lang.length() == 0) {
            lang = "en_us";
        }

        // The title must contain something other than whitespace and is stored trimmed; for
        // example, "  Full audit " becomes "Full audit".
        String title = attrs.getValue("title");
        if (title == null || title.trim().isEmpty()) {
            throw new SAXParseException ("ScanTemplate title must be specified", m_locator);
        }

        // The description starts empty and is filled in later from the element text by
        // data_templateDescription.
        ScanTemplateDescriptor desc = new ScanTemplateDescriptor (lang, title.trim (), "");

        m_template.addDescriptor (desc);
    }

    /**
     * Finds the descriptor added by start_templateDescription for the same language and sets its
     * description from the element text.
     */
    public final void data_templateDescription (String desc)
        throws SAXException
    {
        String lang = getAncestorAttrs(1).getValue("lang");
        if (lang == null || lang.length() == 0) {
            lang = "en_us";
        }

        // The descriptor map is keyed by language string, so the default applied above has to
        // match the one used when the descriptor was added.
        ScanTemplateDescriptor d = (ScanTemplateDescriptor)m_template.getDescriptors().get(lang);
        if (d == null) {
            // update primary -- force the primary to be the first!
            d = m_template.getDescriptor();
        }

        // If neither a language match nor a primary descriptor exists, this throws
        // NullPointerException.
        d.setDescription(desc);
    }

    //
    // <protocolFingerprinting>
    //

    public final void start_protocolFingerprinting (Attributes attrs)
        throws SAXException
    {
        if (!getParentName().equalsIgnoreCase ("ServiceDiscovery")) {
            throw new SAXParseException ("protocolFingerprinting must be under <ServiceDiscovery>", m_locator);
        }

        // Enabled only when the enabled attribute is exactly "1".
        m_template.setProtoFpEnabled(isEnabled(attrs));
    }

    //
    // <protocolHelper>
    //


    public final void start_protocolHelper (Attributes attrs)
    throws SAXException
    {
        if (!getParentName().equalsIgnoreCase ("protocolFingerprinting")) {
            throw new SAXParseException ("protocolHelper must be under <protocolFingerprinting>", m_locator);
        }
    }

    /**
     * The element text is passed through unchecked; the placement rule is enforced only in
     * start_protocolHelper.
     */
    public final void data_protocolHelper (String data)
    throws SAXException
    {
        m_template.enableProtocolHelper(data);
    }


    //
    // <General>
    //

    public final void start_General(Attributes attrs) throws SAXException {
        // Only "0" and "1" count as a discoveryOnly value; any other value, or none, falls through
        // to the individual disable flags.
        String discoveryOnly = attrs.getValue("discoveryOnly");

        // discoveryOnly will be set and other settings are ignored
        if (discoveryOnly != null &&
                ("0".equals(discoveryOnly) || "1".equals(discoveryOnly))) {
            // With discoveryOnly="1", vulnerability, policy and web spider scanning are all
            // switched off. With "0", the flag is cleared and nothing else is changed, and the
            // three disable attributes are not read.
            boolean isDiscoveryOnly = "1".equals(discoveryOnly);
            m_template.discoveryOnly(isDiscoveryOnly);

            if (isDiscoveryOnly) {
                m_template.setVulnScanDisabled(true);
                m_template.setPolicyScanDisabled(true);
                m_template.setWebSpiderDisabled(true);
            }
        }
        else {
            final boolean disablePolicyScan = "1".equals(attrs.getValue("disablePolicyScan"));
            m_template.setPolicyScanDisabled(disablePolicyScan);

            final boolean disableVulnScan = "1".equals(attrs.getValue("disableVulnScan"));
            m_template.setVulnScanDisabled(disableVulnScan);

            // The vulnerability set is cleared here as well as flagged, so later Check, CheckType,
            // VulnCategory and Vuln elements leave it alone while this flag is set.
            m_template.disableAllVulns(disableVulnScan);

            final boolean disableWebSpider = "1".equals(attrs.getValue("disableWebSpider"));
            m_template.setWebSpiderDisabled(disableWebSpider);

            // Derived rather than read: disablePolicyScan="1" together with disableVulnScan="1"
            // marks the template discovery-only, while either one alone does not.
            m_template.discoveryOnly(disablePolicyScan && disableVulnScan);
        }

        // Storage of invulnerable results defaults to on. A missing attribute or "on" gives true;
        // any other value, including "1", gives false.
        final boolean invulnerableStorage = attrs.getValue("invulnerableStorage") == null || "on".equals(attrs.getValue("invulnerableStorage"));

        m_template.setStoreInvulnerable(invulnerableStorage);
    }


    /**
     * The thread and batch-size handlers parse element text with Integer.parseInt, and malformed
     * numbers escape as NumberFormatException.
     */
    public final void data_scanThreads (String data) throws SAXException {
        m_template.setScanThreads(Integer.parseInt(data));
    }

    public final void data_hostThreads (String data) {
        // Overrides the default of 1 that reset() sets.
        m_template.setHostThreads(Integer.parseInt(data));
    }

    public final void data_batchSize(String data) throws SAXException {
        m_template.batchSize(Integer.parseInt(data));
    }

    public final void start_persistARFResults(Attributes attrs) throws SAXException {
        m_template.setARFResultsPersistence(isEnabled(attrs));
    }

    public final void start_enableRecursiveFileSystemSearch(Attributes attrs) throws SAXException {
        m_template.setRecursiveFileSystemSearch(isEnabled(attrs));
    }

    public final void start_localControlsScanEnabled(Attributes attrs) throws SAXException {
        m_template.setControlsScanningEnabled(isEnabled(attrs));
    }

    public final void start_watchdog(Attributes attrs) {
        m_template.setIsWatchdogEnabled(isEnabled(attrs));
    }


    //
    // <Logging>
    //

    public final void start_performDoS (Attributes attrs) throws SAXException {
        // Both this and the unsafe attribute of VulnerabilityChecks set the same flag, so
        // whichever element comes later wins.
        m_template.performDOS(isEnabled(attrs));
    }

    public final void start_Logging (Attributes attrs) throws SAXException {
    }

    public final void start_aces (Attributes attrs) throws SAXException {
        // An unrecognised or missing level falls back to DEFAULT instead of failing the parse.
        m_template.setAcesLoggingLevel(getAssetConfigurationLoggingLevel(attrs));
    }

    public final void start_debugLogging (Attributes attrs) throws SAXException {
        m_template.setDebugLogging(isEnabled(attrs));
    }

    //
    // <DeviceDiscovery>
    //

    public final void start_DeviceDiscovery(Attributes attrs) throws SAXException {
    }

    //
    // <networkDiscovery>
    //

    public final void start_networkDiscovery(Attributes attrs) throws SAXException {
        m_template.performNetworkDiscovery(isEnabled(attrs));
    }

    //
    // <HostDetection>
    //

    public final void start_icmpHostCheck(Attributes attrs) throws SAXException {
        // Like the other flag handlers, this uses isEnabled, so only the exact value "1" turns the
        // setting on.
        m_template.sendICMPEcho(isEnabled(attrs));
    }

    public final void start_TCPHostCheck(Attributes attrs) throws SAXException {
        // A disabled TCP check calls sendTCPAck with no ports. The port list for an enabled check
        // comes from the nested portList element.
        if (!isEnabled(attrs)) {
            m_template.sendTCPAck();
        }
    }

    public final void start_UDPHostCheck(Attributes attrs) throws SAXException {
        if (!isEnabled(attrs)) {
            // Matches the TCP case: a disabled check calls sendUDPPing with no ports, and enabled
            // ports come from portList.
            m_template.sendUDPPing();
        }
    }

    /**
     * One element name carries ports for seven contexts. The context is the element two levels up
     * in the data handler, which is the portList's parent. Host checks take a plain list of ports,
     * while the port-scan and optimizer sections take ranges that are appended to the template.
     */
    public final void data_portList(String data) throws SAXException {
        String parent = getAncestorName(2);
        if (parent == null) {
            // A missing ancestor becomes an empty name so the comparisons below cannot throw; it
            // then reaches the "did not expect" error.
            parent = "";
        }

        if (parent.equals("TCPHostCheck")) {
            Attributes attrs = getAncestorAttrs(2);

            int[] ports;
            String enabled = attrs.getValue("enabled");

            // Unlike isEnabled, this trims the attribute first, so enabled=" 1 " also applies the
            // ports.
            if (enabled != null && enabled.trim().equals("1")) {
                ports = parsePortList(data);

                // An empty list leaves the host check as it was, without adding an empty port set.
                if (ports != null && ports.length > 0) {
                    m_template.sendTCPAck(ports);
                }
            }
        }
        else if (parent.equals("UDPHostCheck")) {
            Attributes attrs = getAncestorAttrs(2);

            int[] ports;
            String enabled = attrs.getValue("enabled");

            if (enabled != null && enabled.trim().equals("1")) {
                ports = parsePortList(data);

                if (ports != null && ports.length > 0) {
                    m_template.sendUDPPing(ports);
                }
            }
        }
        else if (parent.equals("TCPPortScan")) {
            // Ranges are appended. start_TCPPortScan cleared the list beforehand, so only ranges
            // inside this element remain.
            java.util.Iterator<PortRange> it = parsePortRanges(data);

            while (it.hasNext()) {
                m_template.addTcpMorePortsToScan(it.next());
            }
        }
        else if (parent.equals("ExcludedTCPPortScan")) {
            // Exclusion lists are never cleared in this importer, so repeated elements add up.
            java.util.Iterator<PortRange> it = parsePortRanges(data);

            while (it.hasNext()) {
                m_template.addExcludedTcpPortsToScan(it.next());
            }
        }
        else if (parent.equals("UDPPortScan")) {
            java.util.Iterator<PortRange> it = parsePortRanges(data);

            while (it.hasNext()) {
                m_template.addUdpMorePortsToScan(it.next());
            }
        }
        else if (parent.equals("ExcludedUDPPortScan")) {
            java.util.Iterator<PortRange> it = parsePortRanges(data);

            while (it.hasNext()) {
                m_template.addExcludedUdpPortsToScan(it.next());
            }
        }
        else if (parent.equals("optimizer")) {
            java.util.Iterator<PortRange> it = parsePortRanges(data);

            while (it.hasNext()) {
                m_template.addTcpScanOptimizerPorts(it.next());
            }
        }
        else {
            // Covers any parent other than the seven known ones, including a missing one.
            throw new SAXParseException("Did not expect portList in this context", m_locator);
        }
    }

    //
    // <NetworkDiscoveryScans>
    //

    public final void start_TCPPortScan (Attributes attrs) throws SAXException {
        // The scan method defaults to syn. Both "optimal" and "syn" map to method 1, the value
        // start_DefeatRate tests, so this element must come before DefeatRate for rate defeating
        // to apply.
        String method = attrs.getValue("method");
        if (method == null || method.length() == 0) {
            method = "syn";
        }

        int mode;
        if ("optimal".equals(method)) {
            mode = 1;
        } else if ("syn".equals(method)) {
            mode = 1;
        } else if ("fin".equals(method)) {
            mode = 2;
        } else if ("xmas".equals(method)) {
            mode = 3;
        } else if ("null".equals(method)) {
            mode = 4;
        } else if ("ack".equals (method)) {
            mode = 5;
        } else if ("connect".equals (method)) {
            mode = 6;
        } else if ("synfin".equals (method)) {
            mode = 7;
        } else if ("synrst".equals (method)) {
            mode = 8;
        } else if ("synece".equals (method)) {
            mode = 9;
        } else {
            // The comparison is case-sensitive, so "SYN" is rejected here.
            throw new SAXParseException("Invalid tcpPortScan@method: " + method, m_locator);
        }
        m_template.tcpPortScanMethod(mode);

        byte on;

        // From version 3 the coverage comes from the mode attribute: default gives 1, full gives 2
        // and custom gives 3. Anything else, including a missing mode, gives 0, just as the legacy
        // branch does for a disabled scan.
        if (m_template.getConfigVersion() >= 3) {

            String mode3 = attrs.getValue("mode");
            if ("default".equals(mode3)) {
                on = 1;
            } else if ("custom".equals(mode3)) {
                on = 3;
            } else if ("full".equals(mode3)) {
                on = 2;
            } else {
                on = 0;
            }

            String blockSize = attrs.getValue("blockSize");
            if (blockSize != null && !blockSize.isEmpty()) {
                // Integer.valueOf throws NumberFormatException for non-numeric text, and that
                // exception is not converted.
                m_template.setBlockSizeTCP(Integer.valueOf(blockSize));
            }

            String blockDelay = attrs.getValue("blockDelay");
            if (blockDelay != null && ! blockDelay.isEmpty()) {
                m_template.setBlockDelayTCP(Integer.valueOf(blockDelay));
            }

            String sendDelay = attrs.getValue("sendDelay");
            if (sendDelay != null && ! sendDelay.isEmpty()) {
                m_template.setSendDelayTCP(Integer.valueOf(sendDelay));
            }

            // A version 3 template has its performance settings converted once and is then marked
            // as version 4, so a later TCPPortScan element does not convert it again.
            if (m_template.getConfigVersion() < 4) {
                m_template.convertV3TemplatePerformance();
                m_template.setConfigVersion(4);
            }
        }
        else {
            // Legacy layout for version 2 and below: a disabled scan gives 0, scanAll="1" gives 2,
            // and scanDefault="0" gives 3; otherwise 1. For example, enabled="1" scanAll="0"
            // scanDefault="0" gives 3.
            String scanAll = attrs.getValue("scanAll");
            String scanDefaults = attrs.getValue("scanDefault");

            if (!isEnabled(attrs)) {
                on = 0;
            } else if (scanAll != null && "1".equals (scanAll)) {
                on = 2;
            } else {
                if (scanDefaults != null && "0".equals (scanDefaults)) {
                    on = 3;
                } else {
                    on = 1;
                }
            }
        }
        m_template.performTcpPortScan(on);

        // Clearing here means port lists from earlier elements or legacy plugin properties are
        // replaced by the portList children that follow.
        m_template.clearTcpMorePortsToScan();
        m_template.clearTcpScanOptimizerPorts();
    }

    /**
     * Uses the same mode-to-value mapping as the TCP case but reads only sendDelay. It performs no
     * version conversion, so a version 3 template is upgraded only through TCPPortScan.
     */
    public final void start_UDPPortScan (Attributes attrs) throws SAXException {
        byte on;

        if (m_template.getConfigVersion() >= 3) {
            String mode3 = attrs.getValue("mode");
            if ("default".equals(mode3)) {
                on = 1;
            } else if ("custom".equals(mode3)) {
                on = 3;
            } else if ("full".equals(mode3)) {
                on = 2;
            } else {
                on = 0;
            }

            String sendDelay = attrs.getValue("sendDelay");
            if (sendDelay != null && ! sendDelay.isEmpty()) {
                m_template.setSendDelayUDP(Integer.valueOf(sendDelay));
            }
        }
        else {
            String scanAll = attrs.getValue("scanAll");
            String scanDefaults = attrs.getValue("scanDefault");

            if (!isEnabled(attrs)) {
                on = 0;
            } else if (scanAll != null && "1".equals (scanAll)) {
                on = 2;
            } else {
                if (scanDefaults != null && "0".equals (scanDefaults)) {
                    on = 3;
                } else {
                    on = 1;
                }
            }
        }
        m_template.performUdpPortScan(on);

        // Cleared so the nested portList defines the extra UDP ports afresh.
        m_template.clearUdpMorePortsToScan();
    }

    public final void start_ignoreTCPReset (Attributes attrs) throws SAXException {
        m_template.setIgnoreTcpReset(isEnabled(attrs));
    }

    public final void start_arpHostCheck (Attributes attrs) throws SAXException {
        m_template.setArpPing(isEnabled(attrs));
    }


    @Deprecated
    public final void start_CheckHosts(Attributes attrs) throws SAXException {
        // For version 2 and below the element is ignored. From version 3, missing or empty
        // attributes leave the existing timeout, retries and send delay untouched.
        if (m_template.getConfigVersion() >= 3) {
            String str = attrs.getValue("timeout");
            if (str != null && !str.isEmpty()) {
                m_template.maxTimeout(Integer.valueOf(str).intValue());
            }
            str = attrs.getValue("retries");
            if (str != null && !str.isEmpty()) {
                m_template.maxRetries(Integer.valueOf(str).intValue());
            }
            String sendDelay = attrs.getValue("sendDelay");
            if (sendDelay != null && ! sendDelay.isEmpty()) {
                m_template.setSendDelay(Integer.valueOf(sendDelay));
            }
        }
    }


    //
    // <TCPScanSetup>
    //

    public final void start_MaxRetries (Attributes attrs) throws SAXException {
        // Each TCPScanSetup handler reads one lower-case attribute, leaves the template value as
        // it is when the attribute is absent or empty, and lets NumberFormatException escape on
        // bad numbers.
        String str = attrs.getValue("maxretries");
        if (str != null && str.length() != 0) {
            m_template.maxRetries(Integer.parseInt (str));
        }
    }

    public final void start_MinTimeout(Attributes attrs) throws SAXException {
        String str = attrs.getValue("mintimeout");
        if (str != null && str.length() != 0) {
            m_template.minTimeout(Integer.parseInt (str));
        }
    }

    public final void start_MaxTimeout (Attributes attrs) throws SAXException {
        String str = attrs.getValue("maxtimeout");
        if (str != null && str.length() != 0) {
            m_template.maxTimeout(Integer.parseInt (str));
        }
    }

    public final void start_InitTimeout (Attributes attrs) throws SAXException {
        String str = attrs.getValue("inittimeout");
        if (str != null && str.length() != 0) {
            m_template.initTimeout(Integer.parseInt (str));
        }
    }

    public final void start_MinScanDelay(Attributes attrs) throws SAXException {
        String str = attrs.getValue("minscandelay");
        if (str != null && str.length() != 0) {
            m_template.scanDelay(Integer.parseInt (str));
        }
    }

    public final void start_MaxScanDelay(Attributes attrs) throws SAXException {
        String str = attrs.getValue("maxscandelay");
        if (str != null && str.length() != 0) {
            m_template.maxScanDelay(Integer.parseInt (str));
        }
    }

    public final void start_DefeatRate(Attributes attrs) throws SAXException {
        // Rate defeating only applies to the SYN scan method
        if (m_template.tcpPortScanMethod() == 1) {
            m_template.defeatRate(isEnabled(attrs));
        } else {
            m_template.defeatRate(false);
        }
    }

    public final void start_MinRate(Attributes attrs) throws SAXException {
        String str = attrs.getValue ("minrate");
        if (str != null && str.length() != 0) {
            m_template.minRate(Integer.parseInt(str));
        }
    }

    public final void start_MaxRate(Attributes attrs) throws SAXException {
        String str = attrs.getValue ("maxrate");
        if (str != null && str.length() != 0) {
            m_template.maxRate(Integer.parseInt(str));
        }
    }

    public final void start_MinParallelism(Attributes attrs) throws SAXException {
        String str = attrs.getValue("minparallelism");
        if (str != null && str.length() != 0) {
            m_template.minParallelism(Integer.parseInt(str));
        }
    }

    public final void start_MaxParallelism(Attributes attrs) throws SAXException {
        String str = attrs.getValue ("maxparallelism");
        if (str != null && str.length() != 0) {
            m_template.maxParallelism(Integer.parseInt(str));
        }
    }

    //
    // <VulnerabilityChecks>
    //

    public final void start_Credentials(Attributes attrs) throws SAXException {
    }

    public final void start_checkDefaults(Attributes attrs) throws SAXException {
        // An enabled element changes nothing; only a disabled one switches off the Default account
        // check type.
        if (!isEnabled(attrs)) {
            m_template.enableVulnerabilityCheckType("Default account", false);
        }
    }

    public final void start_Enabled(Attributes attrs) throws SAXException {
    }

    public final void start_Disabled(Attributes attrs) throws SAXException {
    }

    public final void start_VulnerabilityChecks (Attributes attrs) throws SAXException {
        // The unsafe, potential and correlate flags are applied only while vulnerability scanning
        // is on, so start_General has to come before this element.
        if (!m_template.isVulnScanDisabled()) {
            m_template.performDOS("1".equals(attrs.getValue("unsafe")));
            m_template.performPotentialChecks("1".equals(attrs.getValue("potential")));
            m_template.correlateChecks("1".equals(attrs.getValue("correlate")));
        }
        // Everything is disabled when vulnerability scanning is off or disableAll="1"; otherwise
        // the disable-all flag is cleared.
        m_template.disableAllVulns(m_template.isVulnScanDisabled() || "1".equals(attrs.getValue("disableAll")));
    }

    /**
     * The check is enabled only when its parent element is named exactly "Enabled"; under
     * Disabled, or any other parent, it is disabled. The ID may first be swapped for its
     * configured override.
     */
    public final void start_Check (Attributes attrs) throws SAXException {
        if (!m_template.isVulnScanDisabled()) {
            final VulnerabilityCheckID vulnerabilityCheckID = getCheckIDOverride(new VulnerabilityCheckID(attrs.getValue("id")));
            m_template.enableVulnerabilityCheck(vulnerabilityCheckID, "Enabled".equals(getParentName()));
        }
    }

    public final void start_CheckType (Attributes attrs) throws SAXException {
        if (!m_template.isVulnScanDisabled()) {
            String name = attrs.getValue("name");
            if (name == null || name.length() == 0) {
                throw new SAXParseException("Vulnerability check category not specified", m_locator);
            }
            // A missing name fails the parse only while vulnerability scanning is on; when it is
            // off the element is skipped without validation.
            m_template.enableVulnerabilityCheckType(name, "Enabled".equals(getParentName()));
        }
    }

    public final void start_VulnCategory(Attributes attrs) throws SAXException {
        if (!m_template.isVulnScanDisabled()) {
            String name = attrs.getValue("name");
            if (name == null || name.length() == 0) {
                throw new SAXParseException("Vulnerability category not specified", m_locator);
            }
            m_template.enableVulnerabilityCategory(name, "Enabled".equals(getParentName()));
        }
    }

    public final void start_Vuln(Attributes attrs) throws SAXException {
        if (!m_template.isVulnScanDisabled()) {
            String vulnID = attrs.getValue("id");
            if (vulnID == null || vulnID.length() == 0) {
                throw new SAXParseException("Vulnerability ID not specified", m_locator);
            }
            // Follows the same Enabled/Disabled parent rule as start_Check, but uses the ID
            // unchanged, without the override lookup.
            m_template.enableVulnerability(new VulnerabilityNaturalID(vulnID), "Enabled".equals(getParentName()));
        }
    }

    /**
     * Builds a policy ID from benchmark attributes on the parent element and the policyID
     * attribute on this one. The scope, benchmark ID, version and policy ID are required; the silo
     * is optional. Nothing is read or checked while policy scanning is disabled.
     */
    public final void start_Policy(Attributes attrs) throws SAXException {
        if (!m_template.isPolicyScanDisabled()) {
            Attributes parentAttrs = getParentAttrs();
            if (parentAttrs == null) {
                throw new SAXParseException("Policy element must be nested in PolicyBenchmark element.", m_locator);
            }
            // The scope string must resolve to a known MultiTenancyScope; a null result from the
            // lookup rejects the element.
            final MultiTenancyScope multiTenancyScope = MultiTenancyScope.getMultiTenancyScope(parentAttrs.getValue("scope"));
            if (multiTenancyScope == null) {
                throw new SAXParseException("Scope must be valid MultiTenancyScope value", m_locator);
            }
            String bmID = parentAttrs.getValue("benchmarkID");
            if (bmID == null || bmID.isEmpty()) {
                throw new SAXParseException("Benchmark ID not specified", m_locator);
            }
            String bmVer = parentAttrs.getValue("benchmarkVersion");
            if (bmVer == null || bmVer.isEmpty()) {
                throw new SAXParseException("Benchmark version not specified", m_locator);
            }

            // If a silo id is given then use it, otherwise leave it as null
            final SiloID siloID;
            final String siloIDStr = parentAttrs.getValue("siloID");
            // SiloID is left null only when the attribute is absent; a present attribute is always
            // wrapped, whatever its text.
            if (siloIDStr != null) {
                siloID = new SiloID(siloIDStr);
            } else {
                siloID = null;
            }

            String policyID = attrs.getValue("policyID");
            if (policyID == null || policyID.isEmpty()) {
                throw new SAXParseException("Policy id not specified", m_locator);
            }

            final PolicyBenchmarkID policyBenchmarkID = new PolicyBenchmarkID(bmID, bmVer, siloID);
            m_template.enablePolicy(new PolicyID(policyBenchmarkID, policyID));
        }
    }

    //
    // <FileSearching>
    //

    public final void start_FileSearching(Attributes attrs) throws SAXException {
        String strQuota = attrs.getValue("fileQuota");
        if (strQuota != null && strQuota.length() > 0) {
            try {
                // Only here is a bad number turned into a SAXParseException that carries the parse
                // location.
                m_template.setSessionFileQuota(Long.parseLong(strQuota));
            } catch (NumberFormatException x) {
                throw new SAXParseException("Illegal fileQuota value: " + strQuota, m_locator);
            }
        }
    }

    /**
     * Turns one filter into a Search built from a filename pattern constraint and an optional
     * maximum match count. It is added to the enabled or the disabled file search list depending
     * on enabled="1".
     */
    public final void data_fileFilter(String data) throws SAXException {
        // The pattern type, name, limits and enabled flag are read from the attributes one level
        // up.
        Attributes attrs = getAncestorAttrs(1);

        // Construct filename search pattern constraint.
        ISearchConstraint fileConstraint;
        String patternType = attrs.getValue("patternType");

        if ("dos".equals(patternType)) {
            fileConstraint = new DOSFilenamePatternConstraint(data, false);
        } else if ("regex".equals(patternType)) {
            try {
                // Any Throwable from building the regex constraint is reported as an illegal
                // pattern.
                fileConstraint = new RegexFilenamePatternConstraint(data, false);
            } catch (final Throwable t) {
                throw new SAXParseException("Illegal regex pattern: " + data, m_locator);
            }
        } else {
            // A missing patternType also ends up here.
            throw new SAXParseException("Illegal fileFilter patternType: " + patternType, m_locator);
        }

        // Construct the file search specification.
        boolean enabled = "1".equals(attrs.getValue("enabled"));
        String name = attrs.getValue("name");
        Search fileSearch = new Search (fileConstraint, name);

        // Add match count optional constraint.
        String strMatchLimit = attrs.getValue("matchLimit");
        if (strMatchLimit != null && strMatchLimit.length() > 0) {
            // A non-numeric matchLimit throws NumberFormatException without a location.
            ISearchConstraint css = new MaxResultsConstraint(Integer.parseInt(strMatchLimit));
            fileSearch.addOptionalConstraint(css);
        }

        // Add the file search specification (enabled or disabled).
        if (enabled) {
            m_template.addFileSearchSettings(fileSearch);
        } else {
            m_template.addDisabledFileSearchSettings(fileSearch);
        }
    }

    ////
    //// end <FileSearching>
    ////

    //
    // <Plugins>
    //

    public final void start_Plugins(Attributes attrs) throws SAXException {
    }

    public final void start_Plugin(Attributes attrs) throws SAXException {
        // Both spellings of the element name run the same check.
        start_plugin(attrs);
    }

    public final void start_plugin(Attributes attrs) throws SAXException {
        String name = attrs.getValue("name");
        if (name == null || name.length() == 0) {
            throw new SAXParseException("Plugin name not specified", m_locator);
        }
    }

    public final void start_param (Attributes attrs) throws SAXException {
        String paramName = attrs.getValue("name");
        if (paramName == null || paramName.length() == 0) {
            throw new SAXParseException("Plugin param name not specified", m_locator);
        }
        // Registers the param with an empty value straight away. A param with no text is still
        // recorded, subject to the empty-value rules in setPluginProperty, and the element text
        // later sets the real value.
        setPluginProperty(getAncestorAttrs(1).getValue("name"), paramName, "");
    }

    public final void data_param (String paramValue) throws SAXException {
        // From the data handler the plugin sits two levels up and the param one level up, one
        // level deeper than start_param sees them.
        String pluginName = getAncestorAttrs(2).getValue("name");
        String paramName = getAncestorAttrs(1).getValue("name");

        if(pluginName == null || paramName == null) {
            throw new SAXParseException("Did not expect param in this context", m_locator);
        }

        // A disabled web spider forces Spider_On to "0" whatever the template says.
        if(m_template.isWebSpiderDisabled() && paramName.equals("Spider_On")) {
            setPluginProperty(pluginName, paramName, "0");
        } else {
            setPluginProperty(pluginName, paramName, paramValue);
        }
    }

    //
    // end <Plugins>
    //

    protected void setCheckIDOverrideMap(Properties properties) {
        // Presets the override map so getCheckIDOverride skips its lazy load from the service.
        m_checkIDOverrideMap = properties;
    }

    // reset ----------------------------------------------------- ScanTemplateImporter ---

    @Override
    public void reset() {
        // Resetting replaces the whole template, so one importer can be reused for another parse.
        super.reset();

        // Host threads default to 1 until a hostThreads element overrides them.
        m_template = new ScanTemplate();

        // Set default thread counts
        m_template.setHostThreads(1);
    }

    // setPluginProperty --------------------------------------- ScanTemplateImporter ---

    protected void setPluginProperty(String plugin, String property, String value) throws SAXException {
        // Backward compatibility for the old plugin name spelling
        if ("java/DB2Scanner".equals(plugin)) {
            // Properties for the older spelling are stored under the current plugin name.
            plugin = "java/Db2Scanner";
        }

        // Fix empty values for some properties.
        if (value != null && value.isEmpty()) {
            if ("java/NetworkScanners".equals(plugin) && "ipFingerprintEnabled".equals(property)) {
                // An empty ipFingerprintEnabled is treated as enabled.
                value = "1";
            }

            if ("java/SmtpScanner".equals(plugin) && "spamRecipient".equals(property)) {
                // An empty spam recipient is replaced with a fixed default address.
                value = "user@example.com";
            }

            if ("java/TelnetScanner".equals(plugin) && TELNET_PROPERTIES_THAT_CANNOT_BE_EMPTY.contains(property)) {
                // Empty Telnet regex properties are skipped rather than stored, so they never
                // reach the syntax check below.
                return;
            }

            if ("java/HttpScanner".equals(plugin) && HTTP_PROPERTIES_THAT_CANNOT_BE_EMPTY.contains(property)) {
                return;
            }
        }

        // Before version 3, port settings arrived as NetworkScanners plugin properties. Here they
        // are turned into template port lists, and each list is cleared first so the last such
        // property wins. In this branch null or empty values are dropped.
        if (m_template.getConfigVersion() < 3 &&
                "java/NetworkScanners".equals(plugin)) {
            if (value != null && value.length() != 0) {
                if ("tcpMorePortsToScan".equals(property)) {
                    m_template.clearTcpMorePortsToScan();
                    java.util.Iterator<PortRange> portRanges = parsePortRanges(value);

                    while(portRanges.hasNext()) {
                        m_template.addTcpMorePortsToScan(portRanges.next());
                    }
                }
                else if ("tcpScanOptimizerPortSample".equals(property)) {
                    m_template.clearTcpScanOptimizerPorts();
                    java.util.Iterator<PortRange> portRanges = parsePortRanges(value);

                    while(portRanges.hasNext()) {
                        m_template.addTcpScanOptimizerPorts(portRanges.next());
                    }
                }
                else if ("udpMorePortsToScan".equals(property)) {
                    m_template.clearUdpMorePortsToScan();
                    java.util.Iterator<PortRange> portRanges = parsePortRanges(value);

                    while(portRanges.hasNext()) {
                        m_template.addUdpMorePortsToScan(portRanges.next());
                    }
                } else {
                    // Other legacy NetworkScanners properties are stored unchanged.
                    m_template.setPluginProperty(plugin, property, value);
                }
            }
        } else {
            // From version 3, and for every plugin other than NetworkScanners, values are stored
            // as given, with null and empty values included. Non-empty Telnet regex properties are
            // first checked by compiling them with PatternParser.
            if ("java/TelnetScanner".equals(plugin) && value != null && value.length() != 0) {
                if ("regexLoginPrompts".equals(property)  ||
                        "regexPasswordPrompts".equals(property) ||
                        "regexFailedLoginMsg".equals(property) ||
                        "regexFalseNegativeMsg".equals(property)) {
                    try {
                        // Check syntax
                        new PatternParser(value, 12);
                    } catch (IllegalArgumentException x) {
                        // The pattern, the property name and the parser's message are included so
                        // the failing entry can be found.
                        throw new SAXParseException("Invalid pattern '" + value + "' specified for " +
                                "Telnet plugin property '" + property + "': " + x.getMessage(), m_locator);
                    }
                }
            }
            m_template.setPluginProperty(plugin, property, value);
        }
    }

    // parsePortRanges ----------------------------------------- ScanTemplateImporter ---

    /** Parses a range of ports described according to the nexpose configuration file specification.
     *  @param listSpec the comma separated list of port ranges.
     *  @return an iterator of <code>PortRange</code> objects producing the port ranges.
     */
    protected java.util.Iterator<PortRange> parsePortRanges(String listSpec) throws SAXException {

        try {
            // Malformed lists raise IllegalArgumentException, which is turned into a
            // SAXParseException so the error carries the document position.
            return NetUtils.parsePortRanges (listSpec);
        } catch (IllegalArgumentException x) {
            throw new SAXParseException (x.getMessage (), m_locator);
        }
    }

    // parsePortList ------------------------------------------- ScanTemplateImporter ---

    /** Parses a list of ports described according to the nexpose configuration file specification.
     *  @param listSpec the comma separated list of ports.
     *  @return an array of <code>int</code> objects containing the values of
     *      the ports listed.
     */
    protected int[] parsePortList(String listSpec) throws SAXException {

        try {
            // The same conversion as in parsePortRanges, for single ports.
            return NetUtils.parsePortList(listSpec);
        } catch (IllegalArgumentException x) {
            throw new SAXParseException(x.getMessage(), m_locator);
        }
    }

    // isEnabled ---------------------------------------------- ScanTemplateImporter ---

    private boolean isEnabled(Attributes attrs) {
        // Returns true only for the exact string "1"; "true", "on", " 1" or a missing attribute
        // all give false.
        String enabled = attrs.getValue("enabled");
        if (enabled != null && enabled.equals("1")) {
            return true;
        }
        return false;
    }

    /**
     * Gets the asset configuration logging level from an attribute list.
     * @param attrs The attribute list to read from.
     * @return the asset configuration logging level specified by the attr list
     */
    private AssetConfigurationLoggingLevel getAssetConfigurationLoggingLevel(Attributes attrs)  {
        // A missing attribute gives DEFAULT with a debug message, and an unknown one gives DEFAULT
        // with a warning, so the parse never fails on this attribute.
        final String levelStr = attrs.getValue("level");
        if (levelStr != null) {
            final AssetConfigurationLoggingLevel level = AssetConfigurationLoggingLevel.getType(levelStr);
            if (level != null) {
                return level;
            }
            LoggerConstants.DEFAULT_LOGGER.warn("Unrecognized asset configuration logging level in scan template: '" + levelStr + "'. Defaulting to DEFAULT.");
        } else {
            LoggerConstants.DEFAULT_LOGGER.debug("Asset configuration level is not set.");
        }
        return AssetConfigurationLoggingLevel.DEFAULT;
    }

    /**
     * Maps a check ID to its configured replacement. The map is loaded from the service on first
     * use and kept. Without a service the original ID is returned and nothing is cached, so the
     * null check runs again on each call.
     */
    private VulnerabilityCheckID getCheckIDOverride(VulnerabilityCheckID originalCheckID) {
        if (m_checkIDOverrideMap == null) {
            if (m_scanTemplateService == null)
                return originalCheckID;

            m_checkIDOverrideMap = m_scanTemplateService.getCheckIDOverrides();
        }

        // IDs absent from the map are returned as the same object.
        if (!m_checkIDOverrideMap.containsKey(originalCheckID.getID())) {
            return originalCheckID;
        }

        String overriddenCheckID = m_checkIDOverrideMap.getProperty((String) originalCheckID.getID());

        // Overrides are not chained: with A→B and B→C, check A becomes B, and a warning is logged
        // because B is itself overridden.
        if (m_checkIDOverrideMap.containsKey(overriddenCheckID)) {
            LoggerConstants.DEFAULT_LOGGER.warn("[" + m_template.getID() + "] Vulnerability check ID " + overriddenCheckID + " is already an overridden, ignoring second override.");
        }

        LoggerConstants.DEFAULT_LOGGER.debug("[" + m_template.getID() + "] Vulnerability check ID " + originalCheckID + " has been overridden and is now loaded as " + overriddenCheckID);

        return new VulnerabilityCheckID(overriddenCheckID);
    }

    /** Main entry point.
     *  @param args the command line arguments.
     */
    public static void main(String[] args) {
        // Parses the file named by the first argument and discards the result. Any failure,
        // including a missing argument, is only printed.
        try {
            ScanTemplateImporter importer = new ScanTemplateImporter();
            importer.parse(new File(args[0]));
        } catch (Throwable t) {
            ExceptionUtils.printStackTrace(t);
        }
    }

    /**
     * Used only by setPluginProperty, which drops empty values for these Telnet properties.
     */
    private static List<String> TELNET_PROPERTIES_THAT_CANNOT_BE_EMPTY = Arrays.asList("regexLoginPrompts", "regexPasswordPrompts", "regexFailedLoginMsg", "regexFalseNegativeMsg");

    /**
     * Likewise, empty values for these HTTP properties are dropped.
     */
    private static List<String> HTTP_PROPERTIES_THAT_CANNOT_BE_EMPTY = Arrays.asList("Spider_UserAgent");
}
