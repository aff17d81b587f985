/*
 * Starts a discovery connection named by a v1.2 request. The request's numeric id is paired with
 * the current silo id to form a ConfigID, and the matching discovery configuration is loaded. If
 * that configuration exists and is not already active, the discovery asset service starts a task
 * for it. A missing configuration, or one already among the active configurations, is rejected
 * with IllegalArgumentException before any task starts. Checked failures from either service are
 * wrapped in Api12Exception.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.discovery;

import com.belbeno.nexpose.config.ConfigID;
import com.belbeno.nexpose.config.discovery.DiscoveryConfig;
import com.belbeno.nexpose.config.discovery.service.DiscoveryConfigServiceException;
import com.belbeno.nexpose.discovery.DiscoveryAssetService;
import com.belbeno.nexpose.discovery.service.DiscoveryAssetServiceException;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Api12Exception;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Handler;

import javax.servlet.http.HttpSession;

public class DiscoveryConnectionConnectHandler extends Handler<DiscoveryConnectionConnectRequest, DiscoveryConnectionConnectResponse>
{
    public DiscoveryConnectionConnectHandler()
    {
        super(DiscoveryConnectionConnectRequest.class, DiscoveryConnectionConnectResponse.class);
    }

    /** {@inheritDoc} */
    @Override
    public DiscoveryConnectionConnectResponse handle(DiscoveryConnectionConnectRequest request, HttpSession httpSession) throws Api12Exception
    {
        // m_id is a primitive long that is autoboxed here, so discoveryId is never null.
        Long discoveryId = request.m_id;
        try {
            ConfigID configId = new ConfigID(NexsharedAvoidUsingMeBeanProvider.getSiloIDProvider().getID(), discoveryId);
            DiscoveryAssetService discoveryService = NexsharedAvoidUsingMeBeanProvider.getDiscoveryAssetService();
            DiscoveryConfig configuration = NexsharedAvoidUsingMeBeanProvider.getDiscoveryConfigService().getDiscoveryConfig(configId);
            if (configuration == null) {
                throw new IllegalArgumentException("The discovery connection you are trying to initiate no longer exists.");
            }
            // The check uses the ConfigID returned by the loaded configuration, not the one built
            // from the request.
            if (discoveryService.getActiveConfigurations().contains(configuration.getConfigID())) {
                throw new IllegalArgumentException("The discovery connection you are trying to initiate is already established.");
            }
            discoveryService.startTask(configuration);
        } catch (DiscoveryConfigServiceException exception) {
            throw new Api12Exception(exception);
        } catch (DiscoveryAssetServiceException exception) {
            throw new Api12Exception(exception);
        }

        // Reaching this line means startTask returned without throwing; the response carries only
        // the sync id.
        return (new DiscoveryConnectionConnectResponse(request.getSyncID()));
    }
}
