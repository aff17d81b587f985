package com.belbeno.nexpose.scan;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.net.ISessionEndpoint;
import com.belbeno.nexpose.alert.IAlertFilter;
import com.belbeno.nexpose.alert.IAlertSettings;
import com.belbeno.nexpose.alert.IScanAlertFilter;
import com.belbeno.nexpose.alert.IVulnerabilityAlertFilter;
import com.belbeno.nexpose.alert.SMTPAlertSettings;
import com.belbeno.nexpose.alert.SNMPAlertSettings;
import com.belbeno.nexpose.alert.SyslogAlertSettings;
import com.belbeno.nexpose.credentials.ScanCredential;

import java.io.IOException;
import java.util.Iterator;
import java.util.Objects;

/**
 * Exports all components of the specified <code>RunnableScanConfig</code>, including
 * the individual <code>ScanConfig</code>s, to the specified writer.
 * Credentials and web app configurations are exported by separate exporters.
 *
 * @param <K> the <code>RunnableScanConfig</code> that will be used to export the config contents.
 * @param <T> the <code>ScanCredential</code> that will be used to export the config credentials.
 */
public abstract class RunnableScanConfigExporter<K extends RunnableScanConfig<T>, T extends ScanCredential>
		extends ScanConfigExporter {

	/**
	 * Never null; credentials are written on every export, whatever the exportCreds flag.
	 */
	private RunnableScanConfigCredentialExporter<K> m_credExporter;
	/**
	 * May be null, in which case no WebAppConfigs element is written.
	 */
	private RunnableScanConfigWebAppAuthInfoExporter m_webExporter;

	/**
	 * Constructor.
	 *
	 * @param credExporter the credential exporter reference.
	 * @param webExporter the web app config exporter reference.
	 */
	@SuppressWarnings("unchecked")
	protected RunnableScanConfigExporter(
			RunnableScanConfigCredentialExporter<K> credExporter,
			RunnableScanConfigWebAppAuthInfoExporter webExporter) {

		m_credExporter = Objects.requireNonNull(credExporter, "The credential exporter must not be null");
		m_webExporter = webExporter;
	}

	/**
	 * Export the contents of the specified RunnableScanConfig: hosts, exclusions, credentials, alerts
	 * and scan configs.
	 *
	 * @param config the <code>RunnableScanConfig</code> that will be exported.
	 * @param exportCreds a flag indicating if credentials should be exported or not.
	 * @param w the writer on which to write the contents of the config.
	 */
	protected void export(K config, boolean exportCreds, BufferedFormattedWriter w)
			throws IOException {

		ScanTargets scanTargs = config.getIncludedScanTargets();

		// Export Hosts
		w.write("<Hosts>\n");
		// Hosts is always written, even with no targets; ExcludedHosts only when it has entries.
		ScanTargetsExporter.export(scanTargs, w);
		w.write("</Hosts>\n");

		// Export Excluded Hosts
		scanTargs = config.getExcludedScanTargets();
		if (!scanTargs.isEmpty()) {
			w.write("<ExcludedHosts>\n");
			ScanTargetsExporter.export(scanTargs, w);
			w.write("</ExcludedHosts>\n");
		}

		// Export Credentials
		m_credExporter.export(config, w);

		// Export Web App Configuration
		if (m_webExporter != null) {
			m_webExporter.export(config, w);
		}

		// Export Alerts
		w.write("<Alerting>\n");
		// Enabled and disabled alerts share one Alerting element. The list an alert comes from
		// sets its enabled attribute, and the importer uses that attribute to put it back in the
		// matching list.
		Iterator<? extends IAlertSettings> it = config.getAlertSettings();
		while (it.hasNext()) {
			export(it.next(), true, w);
		}
		it = config.getDisabledAlertSettings();
		while (it.hasNext()) {
			export(it.next(), false, w);
		}
		w.write("</Alerting>\n");

		// Export ScanConfigs
		Iterator<ScanConfig> configs = config.getScanConfigs();
		while (configs.hasNext()) {
			// exportCreds affects only these nested scan configs, not the credential section
			// written above.
			super.export(configs.next(), exportCreds, w);
		}
	}

	/**
	 * Exports the data of the specified alert configuration.
	 *
	 * @param alert the configuration that will be persisted.
	 * @param enabled <code>true</code> for enabled alerts, <code>false</code> for disabled alerts.
	 * @throws IOException
	 */
	protected void export(IAlertSettings alert, boolean enabled, BufferedFormattedWriter w)
			throws IOException {

		// Export sub classes using instanceof and call subclass specific export method.
		IAlertFilter filter = alert.getFilter();

		w.write(" <Alert name=\"");
		w.writeEscaped(alert.getName());
		if (enabled) {
			w.write("\" enabled=\"1");
		} else {
			w.write("\" enabled=\"0");
		}
		w.write("\" maxAlerts=\"");
		// maxAlerts is always written; on import an absent value becomes -1.
		w.write(Integer.toString(filter.getMaxAlerts()));
		w.write("\">\n");
		// Filter elements must come before the SMTP, SNMP or Syslog element, because the importer
		// builds the settings from the filter mask and threshold read so far. A filter
		// implementing both interfaces gets both elements.
		if (filter instanceof IScanAlertFilter) {
			export((IScanAlertFilter)filter, w);
		}
		if (filter instanceof IVulnerabilityAlertFilter) {
			export((IVulnerabilityAlertFilter)filter, w);
		}

		// Only the first matching type is written. An Alert with none of these children creates no
		// settings on import.
		if (alert instanceof SMTPAlertSettings) {
			export((SMTPAlertSettings)alert, w, true);
		} else if (alert instanceof SNMPAlertSettings) {
			export((SNMPAlertSettings)alert, w, true);
		} else if (alert instanceof SyslogAlertSettings) {
			export((SyslogAlertSettings)alert, w, true);
		}

		w.write(" </Alert>\n");
	}

	/**
	 * Exports the data of the specified SMTP alert configuration.
	 *
	 * @param alert the configuration that will be persisted.
	 * @param enabledFlag not used; the tag is always written as "smtpAlert".
	 * @throws IOException
	 */
	protected void export(SMTPAlertSettings alert,
		BufferedFormattedWriter w,
		boolean enabledFlag)
		throws IOException {

        w.write("  <smtpAlert");
		String sender = alert.getSender();
		if (sender != null && sender.length() != 0){
			w.write(" sender=\"");
			w.writeEscaped(sender);
			w.write("\"");
		}
		writeEndpoint(alert.getServer(), 25, w);

		// Write Attribute "limitText"
		if (alert.getVerbosity()) {
			// limitText is the inverse of verbosity: verbose writes 0 and non-verbose writes 1,
			// and the importer sets verbosity unless limitText is "1".
			w.write(" limitText=\"0\">\n");
		} else {
			w.write(" limitText=\"1\">\n");
		}

		// Recipients follow as child elements; the importer rejects an SMTP alert with none.
		Iterator<String> it = alert.getRecipients();
		while (it.hasNext()) {
			w.write("<recipient>");
			w.writeEscaped(it.next());
			w.write("</recipient>\n");
		}
		w.write("  </smtpAlert>\n");
	}

	/**
	 * Writes the server attribute of the endpoint, and its port if it differs from the default port.
	 */
	protected void writeEndpoint(ISessionEndpoint se, int defaultPort, BufferedFormattedWriter w)
			throws IOException {

		String server = null;
		// With a null endpoint or an empty address no server attribute is written. The importer
		// then rejects SNMP and Syslog alerts but accepts SMTP ones.
		if (se != null) {
			server = se.getNetworkNode().getAddress().toString();
		}
		if (server != null && server.length() != 0) {
			w.write(" server=\"");
			w.writeEscaped(server);
			w.write("\"");
			int port = se.getPort();
			// The port is left out when it equals the default (25, 162 or 514), which the importer
			// applies when port is absent. Example: an SNMP server on 1162 writes port="1162", and
			// one on 162 writes nothing.
			if (port != defaultPort) {
				w.write(" port=\"");
				w.write(Integer.toString(port));
				w.write("\"");
			}
		}
	}

	/**
	 * Exports the data of the specified SNMP alert configuration.
	 *
	 * @param alert The configuration that will be persisted
	 * @param enabledFlag Not used; the tag is always written as "snmpAlert"
	 * @throws IOException
	 */
	protected void export(SNMPAlertSettings alert,
		BufferedFormattedWriter w,
		boolean enabledFlag)
		throws IOException {

        w.write("  <snmpAlert community=\"");
		w.writeEscaped(alert.getCommunity());
		w.write("\"");
		writeEndpoint(alert.getServer(), 162, w);
        w.write("/>\n");
	}

	/**
	 * Exports the data of the specified Syslog alert configuration.
	 *
	 * @param alert The configuration that will be persisted
	 * @param enabledFlag Not used; the tag is always written as "syslogAlert"
	 * @throws IOException
	 */
	protected void export(SyslogAlertSettings alert,
		BufferedFormattedWriter w,
		boolean enabledFlag)
		throws IOException {

		w.write("  <syslogAlert");
		writeEndpoint(alert.getServer(), 514, w);
		w.write("/>\n");

	}

	/**
	 * Exports the data of the specified filter containing a set of scan states
	 * that will be handled by the alert.
	 *
	 * @param filter The filter of states that will be handled
	 * @param w The buffered formatted writer
	 * @throws IOException
	 */
	protected void export(IScanAlertFilter filter, BufferedFormattedWriter w)
		throws IOException {

		// Each flag is written as 1 or 0; the importer sets a scan bit only for an exact "1".
		w.write("  <scanFilter scanStart=\"");
		w.write(filter.acceptScanStart() ? "1" : "0"); // Add Filter Flag
		w.write("\" scanStop=\"");
		w.write(filter.acceptScanStop() ? "1" : "0"); // Add Filter Flag
		w.write("\" scanFailed=\"");
		w.write(filter.acceptScanFail() ? "1" : "0"); // Add Filter Flag
		w.write("\" scanResumed=\"");
		w.write(filter.acceptScanResume() ? "1" : "0"); // Add Filter Flag
		w.write("\" scanPaused=\"");
		w.write(filter.acceptScanPause() ? "1" : "0"); // Add Filter Flag
		w.write("\"/>\n");
	}

	/**
	 * Exports the data of the specified filter containing a set of vulnerability
	 * types that will be handled by the alert.
	 *
	 * @param filter The filter of vulnerability types that will be handled
	 * @param w The buffered formatted writer
	 * @throws IOException
	 */
	protected void export(IVulnerabilityAlertFilter filter, BufferedFormattedWriter w)
		throws IOException {

		w.write("  <vulnFilter severityThreshold=\"");
		w.write(filter.getSeverityThreshold());
		w.write("\" confirmed=\"");
        // Bits 0x1000000, 0x2000000 and 0x4000000 of the type mask map to confirmed, unconfirmed
        // and potential, the same bits the importer sets from these attributes.
        int typeMask = filter.getTypeMask();
        w.write((typeMask & 0x1000000) != 0 ? "1" : "0");
		w.write("\" unconfirmed=\"");
        w.write((typeMask & 0x2000000) != 0 ? "1" : "0");
		w.write("\" potential=\"");
        w.write((typeMask & 0x4000000) != 0 ? "1" : "0");
		w.write("\"/>\n");
	}
}
