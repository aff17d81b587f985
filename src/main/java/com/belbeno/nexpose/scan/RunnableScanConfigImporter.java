package com.belbeno.nexpose.scan;

import com.belbeno.log.LoggerConstants;
import com.belbeno.net.DNSName;
import com.belbeno.net.IAddress;
import com.belbeno.net.IPAddress;
import com.belbeno.net.ISessionEndpoint;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.net.NetUtils;
import com.belbeno.net.NetworkNode;
import com.belbeno.net.SessionEndpoint;
import com.belbeno.net.http.WebApplicationCredentials;
import com.belbeno.nexpose.alert.SMTPAlertSettings;
import com.belbeno.nexpose.alert.SNMPAlertSettings;
import com.belbeno.nexpose.alert.StandardAlertFilter;
import com.belbeno.nexpose.alert.StandardAlertSettings;
import com.belbeno.nexpose.alert.SyslogAlertSettings;
import com.belbeno.nexpose.credentials.ScanCredential;
import com.belbeno.nexpose.scan.service.IScanTemplateService;
import com.belbeno.xml.SAXReflectImporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * SAX importer for a runnable scan config. Scan configs and schedules, credentials and web app
 * configs are routed through m_proxyImp to their own importers. Alert state is gathered across
 * several elements and turned into settings once the alert type element is read.
 */
public abstract class RunnableScanConfigImporter<T extends ScanCredential>
		extends SAXReflectImporter {

	protected ScanConfigImporter m_scanCfgImp;
	protected RunnableScanConfig<T> m_config;
	protected ScanConfig m_scanConfig;
	protected List<String> m_recipients;
	/**
	 * Filter bits from the current Alert's scanFilter and vulnFilter, OR-ed together; the two
	 * filters use disjoint bits. Cleared at each Alert start.
	 */
	protected int m_filterMask;
	protected int m_severityThreshold;

	protected RunnableScanConfigCredentialImporter<RunnableScanConfig<?>> m_credImporter;
	protected RunnableScanConfigWebAppAuthInfoImporter m_webImporter;

	protected WebApplicationCredentials m_webAppCredential;

	/**
	 * true inside Hosts and false inside ExcludedHosts; decides whether range, host and cidr
	 * elements include or exclude targets.
	 */
	protected boolean m_inclTargets;

	/**
	 * Constructor.
	 *
	 * @param credImporter the credential importer reference.
	 * @param webImporter the web app importer reference.
	 * @param templateService the scan template service passed to the scan config importer.
	 */
	@SuppressWarnings("unchecked")
	protected RunnableScanConfigImporter(
			RunnableScanConfigCredentialImporter<RunnableScanConfig<?>> credImporter,
			RunnableScanConfigWebAppAuthInfoImporter webImporter,
			IScanTemplateService templateService) {

		m_credImporter = Objects.requireNonNull(credImporter, "The credential importer must not be null");
		m_webImporter = webImporter;
		m_scanCfgImp = new ScanConfigImporter(templateService);
		m_recipients = new ArrayList<>();
		m_config = null;
	}

	/**
	 * @return The RunnableScanConfig populated by this Importer
	 */
	public RunnableScanConfig<?> getScanConfig() {
		return m_config;
	}

	public ScanConfigImporter getScanConfigImporter() {
		return m_scanCfgImp;
	}

	/**
	 * Reset the importer back to an unused state, clearing all temporary data.
	 */
	public void reset() {
		super.reset();
		m_scanCfgImp.reset();
		m_config = null;
		m_recipients.clear();
		// Targets read outside either wrapper element are treated as included.
		m_inclTargets = true;
	}

	/**
	 * @see com.belbeno.xml.SAXReflectImporter#startElement(String, String, String, Attributes)
	 */
	public void startElement(String namespaceURI, String localName,
		String qName, Attributes attrs)
		throws SAXException {

		if (qName.equals("ScanConfig")) {
			// The delegate is chosen before super.startElement so routing applies from this tag
			// on.
			m_proxyImp = m_scanCfgImp;
		} else if (qName.equals("Hosts")) {
			m_inclTargets = true;
		} else if (qName.equals("ExcludedHosts")) {
			m_inclTargets = false;
		} else if (qName.equalsIgnoreCase("Credentials")) { // Multi-Cred Extension
			// The delegate adds imported credentials to the config being built, so m_config must
			// already be set here.
			m_credImporter.setRunnableScanConfig(m_config);
			m_proxyImp = m_credImporter;
		} else if (m_webImporter != null && qName.equalsIgnoreCase("WebAppConfigs")) {
			m_webImporter.setRunnableScanConfig(m_config);
			m_proxyImp = m_webImporter;
		} else if (qName.equals("Schedules") | qName.equals("AdHocSchedule")) {
			// Schedules are handled by the scan config importer as well.
			m_proxyImp = m_scanCfgImp;
		}

		super.startElement(namespaceURI, localName, qName, attrs);
	}

	public void endElement(String namespaceURI, String localName, String qName)
		throws SAXException {

		// The built scan config is added only when a ScanConfig section was being delegated; a
		// null result is skipped.
		if ("ScanConfig".equals(qName) && m_proxyImp != null) {
			m_proxyImp = null;
			ScanConfig config = m_scanCfgImp.getScanConfig();
			if (config != null) {
				m_config.addScanConfig(config);
			}
		} else if ("smtpAlert".equals(qName)) {
			// SMTP settings are built at the end tag, after the nested recipient elements are
			// read. The attributes are taken before super.endElement so that the getParentAttrs
			// call inside createAlertSettings, made after it, reads the enclosing Alert.
			Attributes attrs = getParentAttrs();
			super.endElement(namespaceURI, localName, qName);
			createAlertSettings("smtp", attrs);
			m_recipients.clear();
			// Returns early so super.endElement is not called a second time.
			return;

		} else if (qName.equalsIgnoreCase("Credentials")) { // Multi-Cred extension
			m_proxyImp = null;
			m_credImporter.reset();
		} else if (m_webImporter != null && qName.equalsIgnoreCase("WebAppConfigs")) {
			m_proxyImp = null;
			m_webImporter.reset();
		}

		super.endElement(namespaceURI, localName, qName);
	}

	/**
	 * This implementation is just a NO-OP; the targets are read from the nested elements.
	 *
	 * @param attrs ignored
	 */
	public final void start_Hosts(Attributes attrs)
			throws SAXException {
		// NO OP
	}

	/**
	 * Adds the ip address range specified to the address list.
	 *
	 * @param attrs The attribute collection describing the range
	 * @throws SAXException Thrown if an invalid IP address is specified
	 */
	public final void start_range(Attributes attrs)
			throws SAXException {

		String str = attrs.getValue("from");
		IPAddress from = null;
		try {
			if (str != null && str.length() != 0) {
				from = new IPAddress(str);
			}
		} catch (InvalidAddressException e) {
			throw new SAXParseException("Invalid from address", m_locator);
		}

		IPAddress to;
		str = attrs.getValue("to");
		try {
			if (str == null || str.length() == 0) {
				to = from;
			} else {
				to = new IPAddress(str);
			}
		} catch (InvalidAddressException e) {
			throw new SAXParseException("Invalid to address", m_locator);
		}

		if (m_inclTargets) {
			m_config.includeAddressRange(from, to);
		} else {
			m_config.excludeAddressRange(from, to);
		}
	}

	/**
	 * Adds the host address/name specified to the address list.
	 *
	 * @param host The host name or address
	 * @throws SAXException Thrown if an invalid IP address or name is specified
	 */
	public final void data_host(String host)
			throws SAXException {

		// IP literals become addresses; anything else must parse as a DNS name or the import
		// fails. An excluded address is stored as a range of one.
		if (NetUtils.isValidIPAddress(host)) {
			try {
				if (m_inclTargets) {
					m_config.includeAddress(new IPAddress(host));
				} else {
					IPAddress address = new IPAddress(host);
					m_config.excludeAddressRange(address, address);
				}
			} catch (InvalidAddressException e) {
				// We're pretty sure this can't happen since we've checked with the NetUtils#isValidIPAddress() above.
				LoggerConstants.DEFAULT_LOGGER.warn("Failed to include IP Address {}.", host, e);
			}
		} else {
			DNSName name = null;
			try {
				name = new DNSName(host);
			} catch (InvalidAddressException e) {
				throw new SAXParseException("Invalid host name", m_locator);
			}

			if (m_inclTargets) {
				m_config.includeNamedHost(name);
			} else {
				m_config.excludeNamedHost(name);
			}
		}
	}

	/**
	 * Adds the cidr ip address range specified to the address list.
	 *
	 * @param cidr the cidr address range to be included
	 * @throws SAXException Thrown if an invalid cidr range is specified
	 */
	public final void data_cidr(String cidr)
			throws SAXException {

		try {
			// A string that fails the check or fails to parse gives the same parse error.
			if (NetUtils.isValidCIDR(cidr)) {
				if (m_inclTargets) {
					m_config.includeAddressRange(NetUtils.parseCIDR(cidr));
				} else {
					m_config.excludeAddressRange(NetUtils.parseCIDR(cidr));
				}
			} else {
				throw new SAXParseException("Invalid CIDR address", m_locator);
			}
		} catch (InvalidAddressException e) {
			throw new SAXParseException("Invalid CIDR address", m_locator);
		}
	}

	/**
	 * This implementation is just a NO-OP; the alerts are read from the nested elements.
	 *
	 * @param attrs ignored
	 */
	public final void start_Alerting(Attributes attrs)
			throws SAXException {
		// NO OP
	}

	/**
	 * Starts a new alert by clearing the filter mask and severity threshold.
	 *
	 * @param attrs The attribute collection describing the alert
	 */
	public final void start_Alert(Attributes attrs)
			throws SAXException {

		// Filter state belongs to one Alert, so a new Alert never inherits the previous one's bits
		// or threshold.
		m_filterMask = 0;
		m_severityThreshold = 0; // Must be a valid severity!
	}

	public final void start_vulnFilter(Attributes attrs)
			throws SAXException {

		getParentAttrs();

		int typeMask = 0;
		boolean typeMaskSet = false;
		String confirmed = attrs.getValue("confirmed");
		String unconfirmed = attrs.getValue("unconfirmed");
		String potential = attrs.getValue("potential");

		// The typeMask attribute is read only when none of the named attributes is present; when
		// given it replaces them.
		if ((confirmed == null || confirmed.length() == 0)
			&& (unconfirmed == null || unconfirmed.length() == 0)
			&& (potential == null || potential.length() == 0)) {

			String typeMaskStr = attrs.getValue("typeMask");
			if (typeMaskStr != null && typeMaskStr.length() != 0) {
				try {
					typeMask = Integer.parseInt(attrs.getValue("typeMask"));
					typeMaskSet = true;
				} catch (Exception e) {
					throw new SAXParseException("Invalid vulnFilter typeMask", m_locator, e);
				}
			}
		}

		// A missing attribute counts as set; only an explicit "0" clears a bit. With no attributes
		// at all the mask is 0x7000000.
		if (!typeMaskSet) {
			if (!"0".equals(confirmed))
				typeMask |= 0x1000000;
			if (!"0".equals(unconfirmed))
				typeMask |= 0x2000000;
			if (!"0".equals(potential))
				typeMask |= 0x4000000;
		}

		m_filterMask |= typeMask;

		try {
			// severityThreshold is required; a missing or non-numeric value fails the import.
			m_severityThreshold = Integer.parseInt(attrs.getValue("severityThreshold"));
		} catch (Exception e) {
			throw new SAXParseException("Invalid vulnFilter severityThreshold", m_locator, e);
		}
	}

	public final void start_scanFilter(Attributes attrs)
			throws SAXException {

		int typeMask = 0;
		boolean typeMaskSet = false;
		String scanStart = attrs.getValue("scanStart");
		String scanStop = attrs.getValue("scanStop");
		String scanFailed = attrs.getValue("scanFailed");
		String scanPaused = attrs.getValue("scanPaused");
		String scanResumed = attrs.getValue("scanResumed");

		if ((scanStart == null || scanStart.length() == 0)
			&& (scanStop == null || scanStop.length() == 0)
			&& (scanFailed == null || scanFailed.length() == 0)
			&& (scanPaused == null || scanPaused.length() == 0)
			&& (scanResumed == null || scanResumed.length() == 0)) {

			String typeMaskStr = attrs.getValue("typeMask");
			if (typeMaskStr != null && typeMaskStr.length() != 0) {
				try {
					typeMask = Integer.parseInt(attrs.getValue("typeMask"));
					typeMaskSet = true;
				} catch (Exception e) {
					throw new SAXParseException("Invalid scanFilter typeMask",
					    m_locator, e);
				}
			}
		}

		// Unlike vulnFilter, a bit is set only for an explicit "1", so missing attributes leave
		// that scan event off.
		if (!typeMaskSet) {
			if ("1".equals(scanStart))
				typeMask |= 0x10000;
			if ("1".equals(scanStop))
				typeMask |= 0x20000;
			if ("1".equals(scanFailed))
				typeMask |= 0x40000;
			if ("1".equals(scanPaused))
				typeMask |= 0x100000;
			if ("1".equals(scanResumed))
				typeMask |= 0x200000;
		}

		m_filterMask |= typeMask;
	}

	/**
	 * @deprecated support to legacy files
	 */
	@Deprecated
	public final void start_smtpAlert(Attributes attrs)
		throws SAXException {

		// Drops recipients left from any earlier alert.
		m_recipients.clear();
	}

	/**
	 * Adds the recipient specified to the list of recipients for the alert
	 */
	public final void data_recipient(String recip)
			throws SAXException {

		m_recipients.add(recip);
	}

	public final void start_snmpAlert(Attributes attrs)
			throws SAXException {
		// SNMP and Syslog alerts have no child elements, so their settings are built at the start
		// tag.
		createAlertSettings("snmp", attrs);
	}

	public final void start_syslogAlert(Attributes attrs)
			throws SAXException {
		createAlertSettings("syslog", attrs);
	}

	protected void createAlertSettings(String type, Attributes attrs)
			throws SAXException {

		Attributes parent = getParentAttrs(); // Alert
		String name = parent.getValue("name");

		// Extract maxAlerts attribute
		int maxAlerts = -1;
		// maxAlerts stays -1 when the attribute is absent.
		try {
			String alertStr = parent.getValue("maxAlerts");
			if (alertStr != null && alertStr.length() != 0) {
				maxAlerts = Integer.parseInt(alertStr);
			}
		} catch (Exception e) {
			throw new SAXParseException("Invalid Alert maxAlerts", m_locator, e);
		}

		// Gather information from XML elements
		StandardAlertFilter filter = new StandardAlertFilter(m_severityThreshold, m_filterMask, maxAlerts);
		StandardAlertSettings settings = null;
		try {
			if ("smtp".equals(type)) {
				ISessionEndpoint endpoint = parseEndpoint(attrs, 25);

				SMTPAlertSettings smtpSettings = new SMTPAlertSettings(name, endpoint, filter);
				settings = smtpSettings;

				String sender = attrs.getValue("sender");
				if (sender != null && sender.length() != 0) {
					smtpSettings.setSender(sender);
				}

				// Verbose unless limitText is exactly "1".
				smtpSettings.setVerbosity(!"1".equals(attrs.getValue("limitText")));

				// A RuntimeException, so it is not caught by the InvalidAddressException handler
				// below.
				if (m_recipients.size() < 1) {
					throw new RuntimeException("At least one E-mail recipient must be specified.");
				}
				for (int i = 0; i < m_recipients.size(); i++) {
					smtpSettings.addRecipient(m_recipients.get(i));
				}
			} else if ("snmp".equals(type)) {
				ISessionEndpoint endpoint = parseEndpoint(attrs, 162);
				// SMTP accepts a null endpoint; SNMP and Syslog require a server.
				if (endpoint == null) {
					throw new SAXParseException("SNMP Server must be specified", m_locator);
				}
				settings = new SNMPAlertSettings(name, endpoint, attrs.getValue("community"), filter);
			} else if ("syslog".equals(type)) {
				ISessionEndpoint endpoint = parseEndpoint(attrs, 514);
				if (endpoint == null) {
					throw new SAXParseException("Syslog Server must be specified", m_locator);
				}
				settings = new SyslogAlertSettings(name, endpoint, filter);
			} else {
				throw new SAXParseException("Unknown alert type: " + type, m_locator);
			}
		} catch (InvalidAddressException e) {
			throw new SAXParseException("Invalid Server Address", m_locator, e);
		}
		m_recipients.clear();

		// Set enabled/disabled configuration settings
		if (isEnabled(parent)) {
			m_config.addAlertSettings(settings);
		} else {
			m_config.addDisabledAlertSettings(settings);
		}
	}

	/**
	 * Parses the server and port attributes into an endpoint; the port may also be given as
	 * "server:port". Returns <code>null</code> if no server is given.
	 */
	protected ISessionEndpoint parseEndpoint(Attributes attrs, int defaultPort)
			throws InvalidAddressException, SAXParseException {

		SessionEndpoint se = null;
		String portString = attrs.getValue("port");
		String server = attrs.getValue("server");
		if (server != null && server.length() != 0) {

			if ((portString == null || portString.length() == 0)) {
				int colIdx = server.indexOf(':');
				if (colIdx != -1) {
					portString = server.substring(colIdx + 1);
					server = server.substring(0, colIdx);
				}
			}

			if (portString != null && portString.length() != 0) {
				try {
					defaultPort = Integer.parseInt(portString);
				} catch (NumberFormatException nfe) {
					throw new SAXParseException(portString + " is not a valid port number.", m_locator, nfe);
				}
			}

			// Ports outside 1-65535, such as 0 or 70000, fail with IllegalArgumentException
			// instead of a parse error.
			if (defaultPort <= 0 || defaultPort >= 65536) {
				throw new IllegalArgumentException(defaultPort
				    + " is not within the valid port number range of 1-65535.");
			}

			// Host names are tried first, so a string both checks accept becomes a DNSName.
			if (NetUtils.isValidHostName(server)) {
				se = new SessionEndpoint(new NetworkNode(new DNSName(server)), defaultPort);
			} else if (NetUtils.isValidIPAddress(server)) {
				se = new SessionEndpoint(new NetworkNode(new IPAddress(server)), defaultPort);
			} else {
				throw new SAXParseException(server + " is not a valid IP address or DNS name", m_locator);
			}
		}
		return se;
	}

	/**
	 * Check to see if this alert is enabled or disabled (enabled="1" is enabled
	 * any other value or no value at all is disabled)
	 *
	 * @return if this alert is enabled
	 */
	protected boolean isEnabled(Attributes attrs) {

		String enabled = attrs.getValue("enabled");
		return enabled != null && enabled.equals("1");
	}
}
