/*
 * Converts alert settings between the domain IAlertSettings types and the AlertConfigDTO
 * subclasses for SMTP, SNMP and Syslog. toAlertDTO chooses the DTO by the settings' alerter type
 * string and turns the server endpoint into a string. toAlert goes the other way by DTO class,
 * parsing the server string back into an endpoint and building a StandardAlertFilter from the
 * DTO's severity threshold and ScanFilterDTO. Both directions copy the enabled flag and throw a
 * RuntimeException for any other alert type.
 */
package com.belbeno.nexpose.nsc.controller.dto.scan;

import com.belbeno.net.ISessionEndpoint;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.net.NetUtils;
import com.belbeno.nexpose.alert.IAlertFilter;
import com.belbeno.nexpose.alert.IAlertSettings;
import com.belbeno.nexpose.alert.IVulnerabilityAlertFilter;
import com.belbeno.nexpose.alert.SMTPAlertSettings;
import com.belbeno.nexpose.alert.SNMPAlertSettings;
import com.belbeno.nexpose.alert.StandardAlertFilter;
import com.belbeno.nexpose.alert.SyslogAlertSettings;
import com.belbeno.nexpose.nsc.scan.ScanConfigurationException;

import org.apache.commons.lang3.StringUtils;

public class SiteAlertConverter {

    public AlertConfigDTO toAlertDTO(IAlertSettings settings) {
        AlertConfigDTO alertDTO = null;;
        // A string switch matches with equals, so a type spelled in different case falls to
        // default and throws.
        switch (settings.getAlerterType()) {
            case "SMTP":
                SMTPAlertSettings smtpSettings = (SMTPAlertSettings) settings;
                // A null server endpoint gives a null server string instead of calling toString on
                // it; the SNMP and Syslog branches do the same.
                alertDTO = new SmtpConfigDTO(settings.getName(), smtpSettings.getServer() != null?smtpSettings.getServer().toString():null, smtpSettings.getRecipients(), smtpSettings.getSender(), smtpSettings.getVerbosity());
                break;
            case "SNMP":
                SNMPAlertSettings snmpSettings = (SNMPAlertSettings) settings;
                alertDTO = new SnmpConfigDTO(settings.getName(), snmpSettings.getServer() != null?snmpSettings.getServer().toString():null, snmpSettings.getCommunity());
                break;
            case "Syslog":
                SyslogAlertSettings syslogSettings = (SyslogAlertSettings) settings;
                alertDTO = new SyslogConfigDTO(settings.getName(), syslogSettings.getServer() != null?syslogSettings.getServer().toString():null);
                break;
            default:
                throw new RuntimeException("unsupported Alert type");
        }
        // Only a vulnerability filter supplies a severity threshold; for any other filter the
        // DTO's threshold is not set here.
        if (settings.getFilter() instanceof IVulnerabilityAlertFilter) {
            alertDTO.setSeverityTreshold(((IVulnerabilityAlertFilter) settings.getFilter()).getSeverityThreshold());
        }
        // The filter's type mask is split into ScanFilterDTO flags and its maximum alert count is
        // copied alongside.
        alertDTO.setScanFilter(new ScanFilterDTO(settings.getFilter()));
        alertDTO.setEnabled(settings.isEnabled());
        return alertDTO;
    }

    public IAlertSettings toAlert(AlertConfigDTO alertConfig) throws ScanConfigurationException {
        IAlertSettings alertSettings = null;
        ScanFilterDTO scanFilter = alertConfig.getScanFilter();
        // Built before the type check, from the DTO's threshold and the mask that getFilterMask
        // rebuilds, so the flags map back to the same bits toAlertDTO read.
        IAlertFilter alertFilter = new StandardAlertFilter(alertConfig.getSeverityTreshold(), scanFilter.getFilterMask(), scanFilter.getMaxAlerts());

        ISessionEndpoint server = null;
        // StringUtils.isNotBlank is false for null, empty or whitespace-only text, so server then
        // stays null; a non-blank string that NetUtils cannot parse becomes a
        // ScanConfigurationException with code ALERT_CONFIG, keeping the parse error as its cause.
        if (StringUtils.isNotBlank(alertConfig.getServer())) {
            try {
                server = NetUtils.parseEndpoint(alertConfig.getServer());
            } catch (InvalidAddressException e) {
                throw new ScanConfigurationException(ScanConfigurationException.ErrorCode.ALERT_CONFIG, "Error setting alert endpoint", e);
            }
        }
        if (alertConfig instanceof SmtpConfigDTO) {
            alertSettings  = new SMTPAlertSettings(alertConfig.getName(), server, alertFilter);
            SmtpConfigDTO smtpAlertConfig = (SmtpConfigDTO) alertConfig;
            ((SMTPAlertSettings) alertSettings).setSender(smtpAlertConfig.getFromAddress());
            // Recipients are added one at a time in list order.
            for (String recipient : smtpAlertConfig.getRecipients()) {
                ((SMTPAlertSettings) alertSettings).addRecipient(recipient);
            }
            ((SMTPAlertSettings) alertSettings).setVerbosity(smtpAlertConfig.isVerbose());
        } else if (alertConfig instanceof SnmpConfigDTO) {
            SnmpConfigDTO snmpConfig = (SnmpConfigDTO) alertConfig;
            alertSettings = new SNMPAlertSettings(alertConfig.getName(), server, snmpConfig.getCommunity(), alertFilter);
        } else if (alertConfig instanceof SyslogConfigDTO) {
            alertSettings = new SyslogAlertSettings(alertConfig.getName(), server, alertFilter);
        } else {
            throw new RuntimeException("Unsupported Alert type");
        }
        // Runs for every supported type, after the branch has created the settings object.
        alertSettings.setEnabled(alertConfig.isEnabled());
        return alertSettings;
    }
}
