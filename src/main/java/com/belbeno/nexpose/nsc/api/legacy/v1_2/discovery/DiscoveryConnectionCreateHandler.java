/*
 * Creates a discovery connection from a v1.2 request. It reads the nested connection data, fills
 * in defaults for type and engine, and copies each field into a DiscoveryConfigBuilder. The
 * discovery config service then saves the built configuration, and the saved configuration's task
 * is started. The new configuration's numeric id is returned with the request's sync id, and
 * service failures are wrapped in Api12Exception.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.discovery;

import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.site.discovery.DiscoveryType;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nexpose.config.discovery.DiscoveryConfig;
import com.belbeno.nexpose.config.discovery.DiscoveryConfigBuilder;
import com.belbeno.nexpose.config.discovery.service.DiscoveryConfigServiceException;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Api12Exception;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Handler;

import java.util.Objects;

import javax.servlet.http.HttpSession;

public class DiscoveryConnectionCreateHandler extends Handler<DiscoveryConnectionCreateRequest, DiscoveryConnectionCreateResponse>
{
    public DiscoveryConnectionCreateHandler()
    {
        super(DiscoveryConnectionCreateRequest.class, DiscoveryConnectionCreateResponse.class);
    }

    /** {@inheritDoc} */
    @Override
    public DiscoveryConnectionCreateResponse handle(DiscoveryConnectionCreateRequest request, HttpSession httpSession) throws Api12Exception
    {
        DiscoveryConnectionCreateData createData = request.m_discoveryConnectionCreateData;
        // A missing type becomes VSPHERE. Only this local value reaches setType; the exchange host
        // name check below still reads the raw field.
        DiscoveryType discoveryType = Objects.isNull(createData.m_type) ?
                DiscoveryType.VSPHERE : createData.m_type;
        // An absent engine id stays null; otherwise it becomes a silo-scoped id, so engine-id 3
        // gives EngineID(SILO, 3).
        EngineID engineID = Objects.isNull(createData.m_engineID) ? null : new EngineID(MultiTenancyScope.SILO,  createData.m_engineID.intValue());
        // The one address value is passed as address, path and region. For type
        // ACTIVESYNC_OFFICE365 a fixed Exchange host name replaces any supplied one.
        DiscoveryConfigBuilder builder = DiscoveryConfigBuilder.newInstance()
                .setAddress(createData.m_address).setPath(createData.m_address).setRegion(createData.m_address)
                .setName(createData.m_name).setType(discoveryType)
                .setPort(createData.m_port).setProtocol(createData.m_protocol)
                .setDiscoveryCollectionMethod(createData.m_discoveryCollectionMethod)
                .setDiscoverySource(createData.m_discoverySource)
                .setCredentials(createData.m_userName, createData.m_password)
                .setEngineID(engineID)
                .setExchangeHostname(createData.m_type == DiscoveryType.ACTIVESYNC_OFFICE365 ? "outlook.office365.com" : createData.m_exchangeHostname)
                .setExchangeCredentials(createData.m_exchangeUsername, createData.m_exchangePassword);

        try {
            // The task is started on the configuration the service returns, not on the built one,
            // and the response id is read from that returned configuration too.
            DiscoveryConfig config = NexsharedAvoidUsingMeBeanProvider.getDiscoveryConfigService().createDiscoveryConfig(builder.create());
            NexsharedAvoidUsingMeBeanProvider.getDiscoveryConfigService().startConfigurationTask(config);
            // The ID is cast to Long and then unboxed into the response's primitive long field.
            return new DiscoveryConnectionCreateResponse(request.getSyncID(), (Long) config.getConfigID().getID());
        } catch (DiscoveryConfigServiceException exception) {
            throw new Api12Exception(exception);
        }
    }
}
