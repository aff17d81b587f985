/*
 * Builds a display DTO for a scan template, turning its discovery and check settings into
 * localized summary strings. Each enabled asset-discovery or service-discovery method adds a
 * label, and the labels are joined through a message format chosen by how many there are. A fixed
 * order of precedence picks the checks label. Both the message source and the locale provider must
 * be set before convert is called.
 */
package com.belbeno.nexpose.nsc.controller.converter;

import com.belbeno.multitenant.locale.ILocaleProvider;
import com.belbeno.nexpose.nsc.controller.dto.ScanTemplateDTO;
import com.belbeno.scan.config.BaseScanTemplate;
import com.belbeno.scan.config.ScanTemplateDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.springframework.context.MessageSource;
import org.springframework.core.convert.converter.Converter;

public class ScanTemplateConverter implements Converter<BaseScanTemplate, ScanTemplateDTO> {

    /**
     * Asked once per conversion, so every string in one DTO uses the same locale.
     */
    private ILocaleProvider m_localeProvider;
    private MessageSource m_messageSource;

    public void setMessageSource(MessageSource ms) {
        m_messageSource = Objects.requireNonNull(ms, "The message source parameter cannot be null");
    }

    public void setLocaleProvider(ILocaleProvider provider) {
        m_localeProvider = Objects.requireNonNull(provider, "The locale provider parameter cannot be null");
    }

    @Override
    public ScanTemplateDTO convert(BaseScanTemplate scanTemplate) {
        final ScanTemplateDTO dto = new ScanTemplateDTO();

        final Locale locale = m_localeProvider.getLocale();
        // Construct the asset discovery string
        final List<String> assetDiscoveries = new ArrayList<>();
        // Each label has an English fallback for when the key is missing from the message source.
        if (scanTemplate.sendICMPEcho()) {
            assetDiscoveries.add(m_messageSource.getMessage("scan.template.asset.discovery.icmp", null, "ICMP", locale));
        }

        int[] tcpPorts = scanTemplate.sendTCPAck();
        // A null port array and an empty one both mean TCP discovery is off.
        if ((tcpPorts != null) && (tcpPorts.length != 0)) {
            assetDiscoveries.add(m_messageSource.getMessage("scan.template.asset.discovery.tcp", null, "TCP", locale));
        }

        int[] udpPorts = scanTemplate.sendUDPPing();
        if ((udpPorts != null) && (udpPorts.length != 0)) {
            assetDiscoveries.add(m_messageSource.getMessage("scan.template.asset.discovery.udp", null, "UDP", locale));
        }
        final String assetDiscoveryMethods;
        if (assetDiscoveries.isEmpty()) {
            assetDiscoveryMethods = m_messageSource.getMessage("scan.template.asset.discovery.disabled", null, "Disabled", locale);
        } else {
            // The key ends with the label count, so ICMP plus UDP uses
            // "scan.template.discovery.format.2" with both labels as arguments. This lookup has no
            // default, so a missing key makes Spring's MessageSource throw NoSuchMessageException.
            assetDiscoveryMethods = m_messageSource.getMessage("scan.template.discovery.format." + assetDiscoveries.size(), assetDiscoveries.toArray(), locale);
        }

        // Construct the service discovery string (1 = default, 2 = full, 3 = custom port scan)
        final List<String> serviceDiscoveries = new ArrayList<>();
        // Mode 1 is default, 2 is full and 3 is custom; any other value adds no TCP label.
        switch (scanTemplate.performTcpPortScan()) {
            case 1:
                serviceDiscoveries.add(m_messageSource.getMessage("scan.template.tcp.scan.default", null, "Default TCP", locale));
                break;
            case 2:
                serviceDiscoveries.add(m_messageSource.getMessage("scan.template.tcp.scan.full", null, "Full TCP", locale));
                break;
            case 3:
                serviceDiscoveries.add(m_messageSource.getMessage("scan.template.tcp.scan.custom", null, "Custom TCP", locale));
                break;
            default:
                break;
        }
        switch (scanTemplate.performUdpPortScan()) {
            case 1:
                serviceDiscoveries.add(m_messageSource.getMessage("scan.template.udp.scan.default", null, "Default UDP", locale));
                break;
            case 2:
                serviceDiscoveries.add(m_messageSource.getMessage("scan.template.udp.scan.full", null, "Full UDP", locale));
                break;
            case 3:
                serviceDiscoveries.add(m_messageSource.getMessage("scan.template.udp.scan.custom", null, "Custom UDP", locale));
                break;
            default:
                break;
        }
        final String serviceDiscoveryMethods;
        if (serviceDiscoveries.isEmpty()) {
            serviceDiscoveryMethods = m_messageSource.getMessage("scan.template.service.discovery.disabled", null, "Disabled", locale);
        } else {
            // At most one TCP and one UDP label exist here, so only the format keys ending in 1 or
            // 2 are used.
            serviceDiscoveryMethods = m_messageSource.getMessage("scan.template.discovery.format." + serviceDiscoveries.size(), serviceDiscoveries.toArray(), locale);
        }

        // Set the checks display string
        final String checks;
        // Discovery-only wins first, then explicit enabled or disabled checks, then DOS. A
        // template that has both DOS and an explicit check list is therefore shown as Custom.
        if (scanTemplate.discoveryOnly()) {
            checks = m_messageSource.getMessage("scan.template.checks.disabled", null, "Disabled", locale);
        } else if (scanTemplate.hasEnabledVulnerabilityChecks() || scanTemplate.hasDisabledVulnerabilityChecks()) {
            checks = m_messageSource.getMessage("scan.template.checks.custom", null, "Custom", locale);
        } else if (scanTemplate.performDOS()) {
            checks = m_messageSource.getMessage("scan.template.checks.all", null, "All", locale);
        } else {
            checks = m_messageSource.getMessage("scan.template.checks.safe.only", null, "Safe Only", locale);
        }

        // Set the properties on the DTO
        final ScanTemplateDescriptor descriptor = scanTemplate.getDescriptor();
        dto.setID(scanTemplate.getID());
        dto.setName(descriptor.getTitle());
        dto.setDescription(descriptor.getDescription());
        dto.setAssetDiscovery(assetDiscoveryMethods);
        dto.setServiceDiscovery(serviceDiscoveryMethods);
        dto.setChecks(checks);

        return dto;
    }
}
