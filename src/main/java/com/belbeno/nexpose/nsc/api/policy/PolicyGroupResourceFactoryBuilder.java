/*
 * Spring component that turns a policy and its benchmark into a PolicyGroupResourceFactory. It
 * supplies the injected link builder factory, so callers pass only the two metadata objects. A new
 * factory is made on each build call.
 */
package com.belbeno.nexpose.nsc.api.policy;

import com.belbeno.nex.domain.policy.IPolicyBenchmarkMetadata;
import com.belbeno.nex.domain.policy.IPolicyMetadata;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PolicyGroupResourceFactoryBuilder
{
    @Autowired
    protected URLVersionLinkBuilderFactory<APIVersion> m_linkBuilderFactory;

    public PolicyGroupResourceFactory build( IPolicyMetadata policy, IPolicyBenchmarkMetadata benchmark )
    {
        return new PolicyGroupResourceFactory( policy, benchmark, m_linkBuilderFactory );
    }
}
