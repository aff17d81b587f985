/*
 * Exposes an asset's User through JSON and rebuilds one from request data. Getters read the
 * wrapped User and appear in the views their JsonView lists, with fullName only in the details
 * view. Setters instead store into private fields that assemble turns into a new User. The setters
 * return this so calls can be chained, and validation checks those stored fields, not the wrapped
 * object.
 */
package com.belbeno.nexpose.nsc.api.asset;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.model.asset.User;
import com.belbeno.nexpose.nsc.api.APIComposedResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.hateoas.resource.IAssembler;
import com.belbeno.validation.IValidatable;
import com.belbeno.validation.Validation;

/**
 * Resource for a user account of an asset.
 */
@JsonTypeName("User Account")
public class UserAccountResource extends APIComposedResource<User> implements IAssembler<User>, IValidatable<UserAccountResource>
{
    /**
     * No-argument constructor used for deserialization
     */
    public UserAccountResource()
    {
        // needed for deserialization
    }

    public UserAccountResource(User user)
    {
        super(user);
    }

    @JsonProperty("id")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @Supported(from = APIVersion.V3)
    public Integer getID()
    {
        return m_object.getUserID();
    }

    public UserAccountResource setID(Integer userID)
    {
        m_id = userID;
        return this;
    }

    @JsonProperty("name")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @Supported(from = APIVersion.V3)
    public String getName()
    {
        return m_object.getName();
    }

    public UserAccountResource setName(String name)
    {
        m_name = name;
        return this;
    }

    @JsonProperty("fullName")
    @JsonView(APIViews.DetailsView.class)
    @Supported(from = APIVersion.V3)
    public String getFullName()
    {
        return m_object.getFullName();
    }

    public UserAccountResource setFullName(String fullName)
    {
        m_fullName = fullName;
        return this;
    }

    @Override
    public User assemble()
    {
        // Fields go in the order id, name, fullName; an id that was never set stays at its initial
        // 0.
        return new User(m_id, m_name, m_fullName);
    }

    @Override
    public Validation<UserAccountResource> validation()
    {
        // The id may be absent but must not be negative when given. A missing name is reported
        // under the message key asset.user.name.missing rather than the default message.
        return new Validation<UserAccountResource>(this)
            .property("id").value(m_id).optional().isNonNegative().withDefaultMessage()
            .property("name").value(m_name).isNotNull().withMessage("asset.user.name.missing");
    }

    private Integer m_id = 0;
    private String m_name;
    private String m_fullName;
}
