package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.assembler;

import com.belbeno.net.ISessionEndpoint;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.net.NetUtils;
import com.belbeno.nexpose.alert.IAlertFilter;
import com.belbeno.nexpose.alert.IAlertSettings;
import com.belbeno.nexpose.alert.IVulnerabilityAlertFilter;
import com.belbeno.nexpose.alert.SMTPAlertSettings;
import com.belbeno.nexpose.alert.SNMPAlertSettings;
import com.belbeno.nexpose.alert.StandardAlertFilter;
import com.belbeno.nexpose.alert.StandardAlertSettings;
import com.belbeno.nexpose.alert.SyslogAlertSettings;
import com.belbeno.nexpose.nsc.api.alert.VulnFilterResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.LinkBuilder;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.controller.SiteConfigurationResourceController;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.AlertResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.SMTPAlertResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.SNMPAlertResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.ScanFilterResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.SyslogAlertResource;
import com.belbeno.nexpose.nsc.controller.dto.scan.ScanFilterDTO;
import com.belbeno.nexpose.site.SiteConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Converts in both directions between the alert settings of a site and the v2.1 SMTP, SNMP and
 * Syslog alert resources. The filter flags map to the bits of the alert filter's type mask as in
 * ScanFilterDTO.
 */
public class AlertResourceAssembler {

    /**
     * @return the enabled alerts of the site, then its disabled ones.
     */
    public List<AlertResource> toResource(final SiteConfig siteConfig, final HttpServletRequest request) {
        final int siteId = siteConfig.getSiteID().getID();
        final List<AlertResource> resources = new ArrayList<>();
        resources.addAll(toResource(siteConfig.getAlertSettingsCollection(), siteId, request));
        resources.addAll(toResource(siteConfig.getDisabledAlertSettingsCollection(), siteId, request));
        return resources;
    }

    /**
     * A null collection gives an empty list.
     */
    public List<AlertResource> toResource(final Collection<IAlertSettings> alerts, final int siteId,
                                          final HttpServletRequest request) {
        final List<AlertResource> resources = new ArrayList<>();
        if (alerts != null) {
            for (final IAlertSettings alert : alerts) {
                resources.add(toResource(alert, siteId, request));
            }
        }
        return resources;
    }

    public AlertResource toResource(final IAlertSettings alert, final int siteId, final HttpServletRequest request) {
        final AlertResource resource;
        switch (alert.getAlerterType()) {
            case "SMTP":
                final SMTPAlertSettings smtp = (SMTPAlertSettings) alert;
                resource = new SMTPAlertResource(alert.getName(), null, smtp.getRecipients(), smtp.getSender(), smtp.getVerbosity());
                break;
            case "SNMP":
                resource = new SNMPAlertResource(alert.getName(), null, ((SNMPAlertSettings) alert).getCommunity());
                break;
            case "Syslog":
                resource = new SyslogAlertResource(alert.getName(), null);
                break;
            default:
                throw new IllegalArgumentException("Unsupported alert type " + alert.getAlerterType());
        }
        resource.setAlertID(alert.getAlertID());
        resource.setEnabled(alert.isEnabled());

        final ISessionEndpoint server = ((StandardAlertSettings) alert).getServer();
        if (server != null) {
            resource.setServer(String.valueOf(server.getNetworkNode().getAddress()));
            resource.setServerPort(server.getPort());
        }

        final IAlertFilter filter = alert.getFilter();
        final ScanFilterDTO flags = new ScanFilterDTO(filter);
        final ScanFilterResource scanFilter = new ScanFilterResource();
        scanFilter.setScanFailed(flags.getScanFailed());
        scanFilter.setScanStart(flags.getScanStart());
        scanFilter.setScanStop(flags.getScanStop());
        scanFilter.setScanPause(flags.getScanPause());
        scanFilter.setScanResume(flags.getScanResume());
        resource.setScanFilter(scanFilter);

        final VulnFilterResource vulnFilter = new VulnFilterResource();
        vulnFilter.setVulnExploit(flags.getVulnExploit());
        vulnFilter.setVulnVersion(flags.getVulnVersion());
        vulnFilter.setVulnPotential(flags.getVulnPotential());
        if (filter instanceof IVulnerabilityAlertFilter) {
            vulnFilter.setSeverityThreshold(((IVulnerabilityAlertFilter) filter).getSeverityThreshold());
        }
        resource.setVulnFilter(vulnFilter);
        resource.setMaxAlerts(flags.getMaxAlerts());

        final Map<String, String> variables = new HashMap<>();
        variables.put("site_id", String.valueOf(siteId));
        variables.put("alert_id", String.valueOf(alert.getAlertID()));
        resource.setUrl(LinkBuilder.buildURL(SiteConfigurationResourceController.class, "getSiteAlert", variables, request));
        return resource;
    }

    /**
     * A null list gives an empty list.
     */
    public List<IAlertSettings> toAlertSettings(final List<AlertResource> resources) throws InvalidAddressException {
        final List<IAlertSettings> alerts = new ArrayList<>();
        if (resources != null) {
            for (final AlertResource resource : resources) {
                alerts.add(toAlertSettings(resource));
            }
        }
        return alerts;
    }

    /**
     * @throws InvalidAddressException if the server is not a valid host name or address.
     */
    public IAlertSettings toAlertSettings(final AlertResource resource) throws InvalidAddressException {
        final ScanFilterDTO flags = new ScanFilterDTO();
        final ScanFilterResource scanFilter = resource.getScanFilter();
        if (scanFilter != null) {
            flags.setScanFailed(scanFilter.getScanFailed());
            flags.setScanStart(scanFilter.getScanStart());
            flags.setScanStop(scanFilter.getScanStop());
            flags.setScanPause(scanFilter.getScanPause());
            flags.setScanResume(scanFilter.getScanResume());
        }
        int severityThreshold = 0;
        final VulnFilterResource vulnFilter = resource.getVulnFilter();
        if (vulnFilter != null) {
            flags.setVulnExploit(vulnFilter.isVulnExploit());
            flags.setVulnVersion(vulnFilter.isVulnVersion());
            flags.setVulnPotential(vulnFilter.isVulnPotential());
            severityThreshold = vulnFilter.getSeverityThreshold();
        }
        final StandardAlertFilter filter = new StandardAlertFilter(severityThreshold, flags.getFilterMask(), resource.getMaxAlerts());

        // A blank server leaves the endpoint unset; the port falls back to the alert type's default.
        ISessionEndpoint server = null;
        if (StringUtils.isNotBlank(resource.getServer())) {
            server = NetUtils.parseEndpoint(resource.getServer(), resource.getServerPort());
        }

        final StandardAlertSettings alert;
        if (resource instanceof SMTPAlertResource) {
            final SMTPAlertResource smtpResource = (SMTPAlertResource) resource;
            final SMTPAlertSettings smtp = new SMTPAlertSettings(resource.getName(), server, filter);
            smtp.setSender(smtpResource.getFromAddress());
            for (final String recipient : smtpResource.getRecipients()) {
                smtp.addRecipient(recipient);
            }
            smtp.setVerbosity(smtpResource.isVerbose());
            alert = smtp;
        } else if (resource instanceof SNMPAlertResource) {
            alert = new SNMPAlertSettings(resource.getName(), server, ((SNMPAlertResource) resource).getCommunity(), filter);
        } else if (resource instanceof SyslogAlertResource) {
            alert = new SyslogAlertSettings(resource.getName(), server, filter);
        } else {
            throw new IllegalArgumentException("Unsupported alert type " + resource.getAlertType());
        }
        alert.setAlertID(resource.getAlertID());
        alert.setEnabled(resource.isEnabled());
        return alert;
    }
}
