/*
 * Applies an update to an existing discovery connection from a legacy v1.2 API request. The
 * handler reads the connection data carried by the request and fills in defaults for the type and
 * the engine. It then copies each field into a DiscoveryConfigBuilder, keyed by the current silo's
 * ID and the supplied config ID. The built configuration goes to the discovery config service, any
 * DiscoveryConfigServiceException is rewrapped as Api12Exception, and the response only echoes the
 * request's sync ID.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.discovery;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.site.discovery.DiscoveryType;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nexpose.config.ConfigID;
import com.belbeno.nexpose.config.discovery.DiscoveryConfigBuilder;
import com.belbeno.nexpose.config.discovery.service.DiscoveryConfigServiceException;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Api12Exception;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Handler;

import java.util.Objects;

import javax.servlet.http.HttpSession;

public class DiscoveryConnectionUpdateHandler extends Handler<DiscoveryConnectionUpdateRequest, DiscoveryConnectionUpdateResponse> {
    public DiscoveryConnectionUpdateHandler() {
        super(DiscoveryConnectionUpdateRequest.class, DiscoveryConnectionUpdateResponse.class);
    }

    @Override
    public DiscoveryConnectionUpdateResponse handle(DiscoveryConnectionUpdateRequest request, HttpSession session) throws Api12Exception {
        // If the DiscoveryConnection element was absent, this field is null and the dereferences
        // on the following lines throw NullPointerException.
        DiscoveryConnectionUpdateData m_discoveryConnectionUpdateData = request.m_discoveryConnectionUpdateData;

        // The silo comes from the server-side provider rather than from the request, so the
        // ConfigID built below is scoped to the caller's current silo.
        SiloID siloID = NexsharedAvoidUsingMeBeanProvider.getSiloIDProvider().getID();
        // For example, a request that omits the type updates the connection as VSPHERE, while a
        // supplied type passes through unchanged.
        DiscoveryType type = Objects.isNull(m_discoveryConnectionUpdateData.m_type) ? DiscoveryType.VSPHERE : m_discoveryConnectionUpdateData.m_type;
        // A missing engine ID stays null and is handed to the builder as null; a supplied value
        // such as 3 becomes an EngineID in SILO scope.
        EngineID engineID = Objects.isNull(m_discoveryConnectionUpdateData.m_engineID) ? null : new EngineID(MultiTenancyScope.SILO, m_discoveryConnectionUpdateData.m_engineID);
        
        // Null fields from the request are passed to the builder as they are, so their meaning is
        // up to the builder. When the request's type is ACTIVESYNC_OFFICE365, the Exchange
        // hostname is fixed to outlook.office365.com and any supplied hostname is ignored; every
        // other type uses the supplied hostname.
        DiscoveryConfigBuilder builder =  DiscoveryConfigBuilder.newInstance().setConfigID(new ConfigID(siloID,
                                                                                                        m_discoveryConnectionUpdateData.m_configID))
                                                                              .setAddress(m_discoveryConnectionUpdateData.m_address)
                                                                              .setPath(m_discoveryConnectionUpdateData.m_address)
                                                                              .setRegion(m_discoveryConnectionUpdateData.m_address)
                                                                              .setName(m_discoveryConnectionUpdateData.m_name)
                                                                              .setType(type)
                                                                              .setPort(m_discoveryConnectionUpdateData.m_port)
                                                                              .setProtocol(m_discoveryConnectionUpdateData.m_protocol)
                                                                              .setDiscoveryCollectionMethod(m_discoveryConnectionUpdateData.m_discoveryCollectionMethod)
                                                                              .setDiscoverySource(m_discoveryConnectionUpdateData.m_discoverySource)
                                                                              .setCredentials(m_discoveryConnectionUpdateData.m_userName,
                                                                                              m_discoveryConnectionUpdateData.m_password)
                                                                              .setEngineID(engineID)
                                                                              .setExchangeHostname(m_discoveryConnectionUpdateData.m_type == DiscoveryType.ACTIVESYNC_OFFICE365 ? 
                                                                                                                                                    "outlook.office365.com" :
                                                                                                                                                    m_discoveryConnectionUpdateData.m_exchangeHostname)
                                                                                                                                                   
                                                                              .setExchangeCredentials(m_discoveryConnectionUpdateData.m_exchangeUsername,
                                                                                                      m_discoveryConnectionUpdateData.m_exchangePassword);    														
        
        try {
        	// The configuration is built only here, after every setter has run, and the service
        	// call's result is not read back.
        	NexsharedAvoidUsingMeBeanProvider.getDiscoveryConfigService().updateDiscoveryConfig(builder.create());
        }
        catch (DiscoveryConfigServiceException discoveryConfigServiceException) {
        	// Wrapping keeps the service error as the cause and matches the throws clause of
        	// handle, so callers of this method deal only with Api12Exception.
        	throw new Api12Exception(discoveryConfigServiceException);
        }
        
        // The response carries nothing but the sync ID, so a client learns of success only from
        // the absence of an error.
        return new DiscoveryConnectionUpdateResponse(request.getSyncID());
    }
}
