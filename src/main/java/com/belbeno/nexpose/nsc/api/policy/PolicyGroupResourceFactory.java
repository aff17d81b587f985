/*
 * Creates PolicyGroupResource objects that share one policy's metadata and benchmark. An assembler
 * can then turn each group of a page into a resource by supplying only the group and its self link
 * builder.
 */
package com.belbeno.nexpose.nsc.api.policy;

import com.belbeno.nex.domain.policy.IPolicyBenchmarkMetadata;
import com.belbeno.nex.domain.policy.IPolicyMetadata;
import com.belbeno.nex.domain.policy.IdentifiablePolicyGroup;
import com.belbeno.nex.domain.policy.PolicyGroupNaturalID;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResourceFactory;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;

import java.util.Objects;

public class PolicyGroupResourceFactory extends APIIdentifiableResourceFactory<PolicyGroupResource, IdentifiablePolicyGroup, PolicyGroupNaturalID>
{
    private IPolicyMetadata m_policy;
    private IPolicyBenchmarkMetadata m_benchmark;

    public PolicyGroupResourceFactory( IPolicyMetadata policy, IPolicyBenchmarkMetadata benchmark, URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory )
    {
        m_policy = Objects.requireNonNull( policy );
        m_benchmark = Objects.requireNonNull( benchmark );
        // m_linkBuilderFactory is declared outside this class. The null check here means
        // newInstance never hands a null link factory to the resource.
        m_linkBuilderFactory = Objects.requireNonNull( linkBuilderFactory );
    }

    @Override
    public PolicyGroupResource newInstance( IdentifiablePolicyGroup group, ISelfLinkBuilder<IdentifiablePolicyGroup> selfLink)
    {
        // Each call makes a new resource, which in turn builds its own asset assessment resource.
        return new PolicyGroupResource( group, m_policy, m_benchmark, selfLink, m_linkBuilderFactory );
    }
}
