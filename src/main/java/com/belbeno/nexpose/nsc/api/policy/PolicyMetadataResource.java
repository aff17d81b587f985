package com.belbeno.nexpose.nsc.api.policy;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.nex.domain.policy.IPolicyMetadata;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.hateoas.resource.ComposedResource;
import com.belbeno.spring.rest.json.ReadOnly;

/**
 * Provides a resource representation for policy metadata
 */
public class PolicyMetadataResource
    extends ComposedResource<IPolicyMetadata>
{
    /**
     * Construct a new resource with the specified external data.
     * @param policy The policy metadata
     */
    public PolicyMetadataResource(IPolicyMetadata policy)
    {
        super(policy);
    }

    /**
     * Retrieves the name of this resource.
     * @return The object name.
     */
    @JsonProperty("name")
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @ReadOnly
    @Supported(from=APIVersion.EXPERIMENTAL)
    public String getName()
    {
        // "name" is the policy ID string taken from the metadata's ID, not the title; the title is
        // a separate property.
        return m_object.getID().getPolicyID();
    }

    /**
     * Retrieves the version of this resource.
     * @return The object version.
     */
    @JsonProperty("version")
    @JsonView({APIViews.DetailsView.class})
    @ReadOnly
    @Supported(from=APIVersion.EXPERIMENTAL)
    public String getVersion()
    {
        // Version appears only in the details view, while name appears in both views.
        return m_object.getVersion();
    }

    /**
     * Retrieves the title of the object represented by this resource.
     * @return The object title.
     */
    @JsonProperty("title")
    @JsonView(APIViews.DetailsView.class)
    @ReadOnly
    @Supported(from=APIVersion.EXPERIMENTAL)
    public String getTitle()
    {
        // Title, like version, appears only in the details view.
        return m_object.getTitle();
    }
}
