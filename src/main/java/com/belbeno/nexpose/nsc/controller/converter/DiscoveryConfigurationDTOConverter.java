/*
 * Copies a DiscoveryConfig into a DiscoveryConfigurationDTO field by field. It uses -1 for a
 * missing config or engine ID and turns both credential sets into DomainAuthenticationDTOs with no
 * password.
 */
package com.belbeno.nexpose.nsc.controller.converter;

import com.belbeno.auth.UserCredentials;
import com.belbeno.nexpose.config.discovery.DiscoveryConfig;
import com.belbeno.nexpose.nsc.controller.dto.DiscoveryConfigurationDTO;
import com.belbeno.nexpose.nsc.controller.dto.credentials.DomainAuthenticationDTO;

import org.springframework.core.convert.converter.Converter;

public class DiscoveryConfigurationDTOConverter implements Converter<DiscoveryConfig, DiscoveryConfigurationDTO> {
    @Override
    public DiscoveryConfigurationDTO convert(final DiscoveryConfig config) {
       final DiscoveryConfigurationDTO dto = new DiscoveryConfigurationDTO();

       // A config without an ID or without an engine gets -1 in place of the missing ID, instead
       // of failing with a NullPointerException.
       dto.setId(config.getConfigID() == null ? -1L : config.getConfigID().getID());
       dto.setEngineId(config.getEngineID() == null ? -1 : config.getEngineID().getID());
       dto.setName(config.getName());
       dto.setAddress(config.getAddress());
       dto.setPath(config.getAddress()); // path and region reuse the address
       dto.setRegion(config.getAddress());
       dto.setConnectionStatus(config.getConnectionStatus());
       dto.setConnectionType(config.getType());
       dto.setPort(config.getPort());
       dto.setProtocol(config.getProtocol());
       dto.setUsePrivateIPAddress(config.isUsePrivateIPAddress());
       dto.setUsePrivateIPAddressForEngine(config.isUsePrivateIPAddressForEngine());
       dto.setCredentials(convertCredentials(config.getCredentials()));
       dto.setExchangeHostname(config.getExchangeHostname());
       dto.setExchangeCredentials(convertCredentials(config.getExchangeCredentials()));

       dto.setDiscoveryCollectionMethod(config.getDiscoveryCollectionMethod());
       dto.setDiscoverySource(config.getDiscoverySource());
       dto.setAwsArn(config.getAwsArn());
       dto.setAwsSessionName(config.getAwsSessionName());
       return dto;
    }

    /**
     * Null credentials produce an empty DTO, never null. A non-empty realm is prefixed to the user
     * name with a backslash, so realm dom and user admin give dom\admin, while the domain field
     * still holds the realm alone. The password is always null.
     */
    private DomainAuthenticationDTO convertCredentials(final UserCredentials credentials) {
        final DomainAuthenticationDTO dto = new DomainAuthenticationDTO();

        if (credentials != null) {
            if (credentials.getAuthenticationRealm() != null && !credentials.getAuthenticationRealm().isEmpty()) {
                dto.setUserName(credentials.getAuthenticationRealm() + "\\" + credentials.getUserId());
            } else {
            dto.setUserName(credentials.getUserId());
            }
            dto.setDomain(credentials.getAuthenticationRealm());
            dto.setPassword(null);
        }
        return dto;
    }

}
