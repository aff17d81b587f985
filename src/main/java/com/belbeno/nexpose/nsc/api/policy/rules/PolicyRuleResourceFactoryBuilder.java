/*
 * Collects a policy's metadata and benchmark metadata and turns them into a
 * PolicyRuleResourceFactory, adding the link builder factory that Spring injects. The setters
 * check for null and return the builder, so calls chain as policy(...).benchmark(...).build().
 * With ScopedProxyMode.TARGET_CLASS, beans that inject this builder hold a class-based proxy that
 * forwards each call to the current request's instance.
 */
package com.belbeno.nexpose.nsc.api.policy.rules;

import com.belbeno.nex.domain.policy.IPolicyBenchmarkMetadata;
import com.belbeno.nex.domain.policy.IPolicyMetadata;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;

/**
 * Set both policy and benchmark before build. The factory constructor checks all three values it
 * receives, and the link builder factory is injected. Each request has its own builder.
 */
@Component
@Scope(value = WebApplicationContext.SCOPE_REQUEST, proxyMode = ScopedProxyMode.TARGET_CLASS)
public class PolicyRuleResourceFactoryBuilder {

    /**
     * Injected, not set by any setter, and handed on unchanged to every factory this builder
     * makes.
     */
    @Autowired
    protected URLVersionLinkBuilderFactory<APIVersion> m_linkBuilderFactory;

    private IPolicyMetadata m_policy;
    private IPolicyBenchmarkMetadata m_policyBenchmark;


    /**
     * build does not clear the fields, so a second build in the same request reuses the last
     * policy and benchmark set; a field that was never set reaches the factory as null.
     */
    public PolicyRuleResourceFactory build() {
        return new PolicyRuleResourceFactory(
                this.m_policy,
                this.m_policyBenchmark,
                this.m_linkBuilderFactory
        );
    }

    public PolicyRuleResourceFactoryBuilder policy(IPolicyMetadata policy) {
        // Null is rejected at once with a NullPointerException carrying this message, so a missing
        // policy fails here rather than at build.
        Objects.requireNonNull(policy,"Policy Metadata Can not be null");
        m_policy = policy;
        return this;
    }

    public PolicyRuleResourceFactoryBuilder benchmark(IPolicyBenchmarkMetadata policyBenchmark) {
        // Same check as policy(), for the benchmark metadata.
        Objects.requireNonNull(policyBenchmark,"Policy Benchmark Metadata Can not be null");
        m_policyBenchmark = policyBenchmark;
        return this;
    }
}
