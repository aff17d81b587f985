/*
 * Holds a benchmark's name, version and title as read-only JSON fields shown in both the summary
 * and the details views. Values come either from a metadata object, read once in the constructor,
 * or from three explicit strings. The getters return only the stored fields and never read the
 * wrapped object again.
 */
package com.belbeno.nexpose.nsc.api.policy;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.nex.domain.policy.IPolicyBenchmarkMetadata;
import com.belbeno.nex.domain.policy.PolicyBenchmarkNaturalID;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.hateoas.resource.ComposedResource;
import com.belbeno.spring.rest.json.ReadOnly;

public class PolicyBenchmarkMetadataResource extends ComposedResource<IPolicyBenchmarkMetadata>
{

    /**
     * Set once in a constructor. Later changes to the source metadata object are not reflected
     * here.
     */
    private String m_name;
    private String m_version;
    private String m_title;

    @SuppressWarnings("unchecked")
    public PolicyBenchmarkMetadataResource(final IPolicyBenchmarkMetadata policy)
    {
        super(policy);
        // The metadata's ID must be a PolicyBenchmarkNaturalID; any other ID type makes this cast
        // throw ClassCastException.
        this.m_name = ((PolicyBenchmarkNaturalID) m_object.getID()).getBenchmarkName();
        this.m_version = ((PolicyBenchmarkNaturalID) m_object.getID()).getBenchmarkVersion();
        this.m_title = m_object.getTitle();
    }

    /**
     * Creates the resource from explicit benchmark values, without a backing metadata object.
     */

    public PolicyBenchmarkMetadataResource(final String name, final String version, final String title)
    {
        // Any of the three values may be null. PlainPolicyResource, for example, passes a null
        // title.
        this.m_name = name;
        this.m_title = title;
        this.m_version = version;
    }

    @JsonProperty("name")
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public String getName() { return m_name; }

    @JsonProperty("version")
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public String getVersion() { return m_version; }

    @JsonProperty("title")
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public String getTitle() { return m_title; }
}
