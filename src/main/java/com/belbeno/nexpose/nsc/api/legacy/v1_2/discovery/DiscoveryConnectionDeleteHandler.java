/*
 * Deletes a discovery connection. The request's id is paired with the current silo id to form a
 * ConfigID, and the discovery config service removes the configuration with that id. A reply
 * carrying only the sync id is returned.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.discovery;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nexpose.config.ConfigID;
import com.belbeno.nexpose.config.discovery.service.DiscoveryConfigServiceException;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Api12Exception;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Handler;

import javax.servlet.http.HttpSession;

public class DiscoveryConnectionDeleteHandler extends Handler<DiscoveryConnectionDeleteRequest, DiscoveryConnectionDeleteResponse>
{
    public DiscoveryConnectionDeleteHandler()
    {
        super(DiscoveryConnectionDeleteRequest.class, DiscoveryConnectionDeleteResponse.class);
    }

    /** {@inheritDoc} */
    @Override
    public DiscoveryConnectionDeleteResponse handle(DiscoveryConnectionDeleteRequest request, HttpSession httpSession) throws Api12Exception
    {
        Long discoveryId = request.m_id;
        try {
            SiloID tenantId = NexsharedAvoidUsingMeBeanProvider.getSiloIDProvider().getID();
            // The ConfigID is formed the same way as in the connect handler, from the silo id and
            // the numeric id.
            ConfigID configId = new ConfigID(tenantId, discoveryId);
            NexsharedAvoidUsingMeBeanProvider.getDiscoveryConfigService().removeDiscoveryConfig(configId);
        } catch (DiscoveryConfigServiceException exception) {
            // Unlike connect, there is no existence check before removal; any outcome of that call
            // other than an exception still yields a normal response.
            throw new Api12Exception(exception);
        }

        return new DiscoveryConnectionDeleteResponse(request.getSyncID());
    }
}
