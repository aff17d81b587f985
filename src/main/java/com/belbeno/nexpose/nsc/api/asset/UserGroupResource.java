/*
 * Exposes an asset's UserGroup as JSON, with id and name in both summary and details views, and
 * rebuilds a UserGroup from request data. Getters read the wrapped object. The chained setters
 * fill private fields, which validation checks and assemble combines into a new UserGroup.
 */
package com.belbeno.nexpose.nsc.api.asset;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.model.asset.UserGroup;
import com.belbeno.nexpose.nsc.api.APIComposedResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.hateoas.resource.IAssembler;
import com.belbeno.validation.IValidatable;
import com.belbeno.validation.Validation;

/**
 * Resource for a user group of an asset.
 */
@JsonTypeName("User Group")
public class UserGroupResource extends APIComposedResource<UserGroup> implements IAssembler<UserGroup>, IValidatable<UserGroupResource>
{
    /**
     * No-argument constructor used for deserialization
     */
    public UserGroupResource()
    {
        // needed for deserialization
    }

    public UserGroupResource(UserGroup group)
    {
        super(group);
    }

    @JsonProperty("id")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @Supported(from = APIVersion.V3)
    public Integer getID()
    {
        return m_object.getUserGroupID();
    }

    public UserGroupResource setID(Integer groupID)
    {
        m_id = groupID;
        return this;
    }

    @JsonProperty("name")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @Supported(from = APIVersion.V3)
    public String getName()
    {
        return m_object.getName();
    }

    public UserGroupResource setName(String name)
    {
        m_name = name;
        return this;
    }

    @Override
    public UserGroup assemble()
    {
        // An id that was never set stays 0, which passes the non-negative check, so a group can be
        // assembled from a name alone.
        return new UserGroup(m_id, m_name);
    }

    @Override
    public Validation<UserGroupResource> validation()
    {
        // A missing name is reported with the default message rather than a dedicated key.
        return new Validation<UserGroupResource>(this)
            .property("id").value(m_id).optional().isNonNegative().withDefaultMessage()
            .property("name").value(m_name).isNotNull().withDefaultMessage();
    }

    /**
     * Starts at 0 rather than null, so assemble only receives a null id if setID(null) was called.
     */
    private Integer m_id = 0;
    private String m_name;
}
