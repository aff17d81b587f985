/*
 * Presents one AuthenticationSource as JSON. The id, name and type appear in both the summary and
 * details views, while the external flag and a link to the source's users appear only in the
 * details view. Each getter reads directly from the wrapped source held by the superclass. The
 * identity and self link are handled by APIIdentifiableResource through the builder and factory
 * passed to the constructor.
 */
package com.belbeno.nexpose.nsc.api.user;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.nex.system.auth.AuthenticationSource;
import com.belbeno.nex.system.auth.AuthenticationSourceID;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilder;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.rest.json.ReadOnly;

import org.springframework.hateoas.Link;

public class AuthenticationSourceResource extends APIIdentifiableResource<AuthenticationSource, AuthenticationSourceID> {
    public AuthenticationSourceResource(AuthenticationSource object, ISelfLinkBuilder<AuthenticationSource> builder, URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory) {
        super(object, builder, linkBuilderFactory);
    }

    @Override
    @JsonProperty("id")
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @ReadOnly
    @Supported(from = APIVersion.V3)
    public AuthenticationSourceID getID() {
        return m_object.getID();
    }

    @JsonProperty("name")
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @Supported(from = APIVersion.V3)
    public String getName() {
        // The JSON "name" comes from the authenticator name, and the controller's collection
        // ordering compares on this value.
        return m_object.getAuthenticatorName();
    }

    @JsonProperty("type")
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @Supported(from = APIVersion.V3)
    public String getType() {
        return m_object.getAuthenticatorType();
    }

    @JsonProperty("external")
    @JsonView(APIViews.DetailsView.class)
    public boolean isExternal() {
        return m_object.isExternalAuthenticator();
    }

    @JsonProperty("users")
    @JsonView(APIViews.DetailsView.class)
    public Link getUsers() {
        // Links to AuthenticationResourceController.getAuthenticationSourceUsers for this source's
        // ID. The cast to URLVersionLinkBuilder is what makes withRel available, and the rel text
        // matches the Discoverable label of that endpoint's OPTIONS mapping.
        return ((URLVersionLinkBuilder) linkThat(invokes(AuthenticationResourceController.class).getAuthenticationSourceUsers(m_object.getID()))).withRel("Authentication Source Users");
    }
}
