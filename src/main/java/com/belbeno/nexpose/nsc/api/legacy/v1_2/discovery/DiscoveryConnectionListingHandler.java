/*
 * Lists every discovery connection. It asks the discovery config service for all configurations,
 * maps each one to a DiscoveryConnectionSummary, and returns the summaries with the request's sync
 * id. Summaries keep the order in which the service's collection yields them. If there are no
 * configurations, the reply holds an empty list.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.discovery;

import com.belbeno.nexpose.config.discovery.DiscoveryConfig;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Api12Exception;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Handler;
import com.belbeno.nexpose.pagination.DiscoveryAssetPageCriteria;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpSession;

public class DiscoveryConnectionListingHandler extends Handler<DiscoveryConnectionListingRequest, DiscoveryConnectionListingResponse>
{
    public DiscoveryConnectionListingHandler()
    {
        super(DiscoveryConnectionListingRequest.class, DiscoveryConnectionListingResponse.class);
    }

    @Override
    public DiscoveryConnectionListingResponse handle(DiscoveryConnectionListingRequest request, HttpSession httpSession) throws Api12Exception
    {
        List<DiscoveryConnectionSummary> summaries = new ArrayList<DiscoveryConnectionSummary>();
        DiscoveryAssetPageCriteria pageCriteria = new DiscoveryAssetPageCriteria(DiscoveryAssetPageCriteria.DiscoveryAssetPageType.ALL_DISCOVERY_CONFIGS, -1, -1);
        // Load-all is set so the service returns every configuration instead of a single page.
        pageCriteria.setLoadAll(true);
        // The double cast through a raw Collection skips the compile-time element check, so a
        // wrong element type would only show up as ClassCastException inside the loop.
        Collection<DiscoveryConfig> configurations = (Collection<DiscoveryConfig>) (Collection) NexsharedAvoidUsingMeBeanProvider.getDiscoveryConfigService().getDiscoveryConfigs(pageCriteria);
        for (DiscoveryConfig config : configurations) {
            // Only address, id, status, name, port, protocol, user name and engine id are filled
            // in. Type, exchange settings, collection method and event source stay null, so those
            // attributes are left out.
            DiscoveryConnectionSummary summary = new DiscoveryConnectionSummary();
            summary.m_address = config.getAddress();
            summary.m_configID = (Long)config.getConfigID().getID();
            summary.m_connectionStatus = config.getConnectionStatus();
            summary.m_name = config.getName();
            summary.m_port = config.getPort();
            summary.m_protocol = config.getProtocol();
            // When a configuration has no credentials, the user name is null instead of causing a
            // NullPointerException.
            summary.m_userName = Objects.isNull(config.getCredentials()) ? null : config.getCredentials().getUserId();
            // Without an engine, m_engineID stays null and the engine-id attribute is omitted.
            if (config.getEngineID() != null) {
                summary.m_engineID = (Integer) config.getEngineID().getID();
            }
            summaries.add(summary);
        }

        return new DiscoveryConnectionListingResponse(request.getSyncID(), summaries);
    }
}
