/*
 * Carries a host name both ways between JSON and the model. For output, the getters read the
 * wrapped HostName. For input, the chainable setters fill private fields that validation checks
 * and assemble turns into a new HostName. The two paths share no state, so the getters never read
 * the setter fields.
 */
package com.belbeno.nexpose.nsc.api.asset;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.model.asset.types.HostName;
import com.belbeno.model.asset.types.HostNameSource;
import com.belbeno.nexpose.nsc.api.APIComposedResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.hateoas.resource.IAssembler;
import com.belbeno.spring.mvc.locale.LocalizedMessage;
import com.belbeno.validation.IValidatable;
import com.belbeno.validation.Validation;

@JsonTypeName("Host Name")
public class HostNameResource extends APIComposedResource<HostName> implements IAssembler<HostName>, IValidatable<HostNameResource>
{
    private String m_name;
    private String m_source;

    public HostNameResource()
    {
        super();
    }

    public HostNameResource(HostName name)
    {
        super(name);
    }

    @JsonProperty("name")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @Supported(from = APIVersion.V3)
    public String getName()
    {
        return m_object.getName();
    }

    public HostNameResource setName(String name)
    {
        m_name = name;
        return this;
    }

    @JsonProperty("source")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @Supported(from = APIVersion.V3)
    public LocalizedMessage getSource()
    {
        // Only the TARGET source gets a localized message, built from a fixed message key. Any
        // other source, such as a custom label, is passed through unchanged as a non-localized
        // message.
        final HostNameSource source = HostNameSource.fromString(m_object.getSource());
        switch (source)
        {
        case TARGET:
            return localize("asset.host.source.target");
        default:
            return nonLocalized(m_object.getSource());
        }
    }

    public HostNameResource setSource(String source)
    {
        m_source = source;
        return this;
    }

    @Override
    public HostName assemble()
    {
        return new HostName(m_source, m_name);
    }

    @Override
    public Validation<HostNameResource> validation()
    {
        // Requires a name: null fails the first check. The emptiness check runs only once the name
        // is non-null, so "" fails the second check. The source is not validated at all, and it
        // may reach assemble as null.
        return new Validation<>(this)
            .property("name")
                .value(m_name)
                .isNotNull().withDefaultMessage()
                .and()
                .when(m_name != null)
                .then(m_name)
                .isNotEmpty().withDefaultMessage();
    }
}
