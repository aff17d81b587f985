/*
 * Presents a network service on an asset, identified by port and protocol, as a JSON resource and
 * rebuilds an Endpoint from request data. Scalar properties come from the wrapped endpoint and
 * from its primary service fingerprint, which is cached at construction. The related
 * configurations, databases, users, user groups and web applications are not inlined but returned
 * as links to AssetResourceController methods addressed by asset ID, protocol and port. Setters
 * fill a parallel set of fields that validation checks and assemble turns into a new Endpoint with
 * its nested users, groups, databases and configurations.
 */
package com.belbeno.nexpose.nsc.api.asset;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.contracts.Contracts;
import com.belbeno.model.asset.Endpoint;
import com.belbeno.model.asset.Fingerprint;
import com.belbeno.model.asset.Service;
import com.belbeno.model.asset.types.EndpointNaturalID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;
import com.belbeno.spring.hateoas.resource.IAssembler;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.rest.json.ReadOnly;
import com.belbeno.validation.IValidatable;
import com.belbeno.validation.Validation;

import java.util.Collection;
import java.util.stream.Collectors;

import org.springframework.hateoas.Link;

/**
 * EndpointResource is the resource representation of a service asset object.
 */
@JsonTypeName( "Service" )
public class EndpointResource extends APIIdentifiableResource<Endpoint, EndpointNaturalID> implements
                                                                                           IAssembler<Endpoint>,
                                                                                           IValidatable<EndpointResource> {
    /**
     * Used only in the related-resource links, which address the service by asset, protocol and
     * port.
     */
    private AssetID                       m_assetID;

    /**
     * Taken from the endpoint once in the constructor; when it is null, product, vendor, family
     * and version all serialize as null.
     */
    private Fingerprint<Service>          m_primaryService;

    /**
     * Input-side fields, written only by the setters and read by validation and assemble; the
     * getters never read them.
     */
    private Integer                       m_port;
    private String                        m_protocol;
    private String                        m_name;

    private Collection<UserAccountResource> m_users;
    private Collection<UserGroupResource> m_userGroups;
    private Collection<DatabaseResource>  m_databases;
    private Collection<AttributeResource> m_attributes;

    public EndpointResource() {
    }

    /**
     * Output constructor: the endpoint, self-link builder and link factory go to the base class,
     * and the getters then read the endpoint as m_object.
     */
    public EndpointResource( AssetID assetID,
                             Endpoint endpoint,
                             ISelfLinkBuilder<Endpoint> selfLinkBuilder,
                             URLVersionLinkBuilderFactory<APIVersion> linkFactory ) {
        super( endpoint, selfLinkBuilder, linkFactory );

        m_assetID = Contracts.nonNullValue( assetID, "asset ID" );
        m_primaryService = m_object.getPrimaryService();
    }

    /**
     * The natural ID is hidden from JSON and marked read-only, so clients see port and protocol as
     * separate properties instead.
     */
    @Override
    @JsonIgnore
    @ReadOnly
    public EndpointNaturalID getID() {
        return m_object.getID();
    }

    /**
     * Returned as a primitive int; on input the port is a nullable Integer, which validation
     * requires to be non-null.
     */
    @JsonProperty( "port" )
    @JsonView( { APIViews.DetailsView.class, APIViews.SummaryView.class } )
    @Supported( from = APIVersion.V3 )
    public int getPort() {
        return m_object.getPort();
    }

    public EndpointResource setPort( Integer port ) {
        m_port = port;

        return this;
    }

    /**
     * Serialized as the ProtocolTypeResource mapped from the endpoint's protocol, while
     * setProtocol takes a raw string that validation checks against that enum.
     */
    @JsonProperty( "protocol" )
    @JsonView( { APIViews.DetailsView.class, APIViews.SummaryView.class } )
    @Supported( from = APIVersion.V3 )
    public ProtocolTypeResource getProtocol() {
        return ProtocolTypeResource.fromProtocolType( m_object.getProtocol() );
    }

    public EndpointResource setProtocol( String protocol ) {
        m_protocol = protocol;

        return this;
    }

    @JsonProperty( "name" )
    @JsonView( { APIViews.DetailsView.class, APIViews.SummaryView.class } )
    @Supported( from = APIVersion.V3 )
    public String getName() {
        return m_object.getServiceName();
    }

    public EndpointResource setName( String name ) {
        m_name = name;

        return this;
    }

    /**
     * Product appears in both views; vendor, family and version below appear only in the detail
     * view.
     */
    @JsonProperty( "product" )
    @JsonView( { APIViews.DetailsView.class, APIViews.SummaryView.class } )
    @Supported( from = APIVersion.V3 )
    public String getProduct() {
        return m_primaryService == null ? null : m_primaryService.getData().getProduct();
    }

    @JsonProperty( "vendor" )
    @JsonView( { APIViews.DetailsView.class } )
    @Supported( from = APIVersion.V3 )
    public String getVendor() {
        return m_primaryService == null ? null : m_primaryService.getData().getVendor();
    }

    @JsonProperty( "family" )
    @JsonView( { APIViews.DetailsView.class } )
    @Supported( from = APIVersion.V3 )
    public String getFamily() {
        return m_primaryService == null ? null : m_primaryService.getData().getFamily();
    }

    @JsonProperty( "version" )
    @JsonView( { APIViews.DetailsView.class } )
    @Supported( from = APIVersion.V3 )
    public String getVersion() {
        return m_primaryService == null ? null : m_primaryService.getData().getVersion();
    }

    /**
     * Serialized under configurations and as a link: it targets getServiceConfigurations with this
     * asset, the endpoint's protocol and its port, so a client follows it to fetch the attributes.
     */
    @JsonProperty( "configurations" )
    @JsonView( APIViews.DetailsView.class )
    @Supported( from = APIVersion.V3 )
    public Link getAttributes() {
        return linkThat( invokes( AssetResourceController.class ).getServiceConfigurations( m_assetID,
                                                                                           ProtocolTypeResource.fromProtocolType( m_object.getProtocol() ),
                                                                                           m_object.getPort() ) ).withRel( "Asset Service Configurations" );
    }

    /**
     * Incoming configurations are kept for validation and assemble; they do not change the link
     * the getter returns.
     */
    public EndpointResource setAttributes( Collection<AttributeResource> configurations ) {
        m_attributes = configurations;

        return this;
    }

    @JsonProperty( "databases" )
    @JsonView( APIViews.DetailsView.class )
    @Supported( from = APIVersion.V3 )
    public Link getDatabases() {
        return linkThat( invokes( AssetResourceController.class ).getServiceDatabases( m_assetID,
                                                                                      ProtocolTypeResource.fromProtocolType( m_object.getProtocol() ),
                                                                                      m_object.getPort() ) ).withRel( "Asset Service Databases" );
    }

    public EndpointResource setDatabases( Collection<DatabaseResource> databases ) {
        m_databases = databases;

        return this;
    }

    @JsonProperty( "users" )
    @JsonView( APIViews.DetailsView.class )
    @Supported( from = APIVersion.V3 )
    public Link getUsers() {
        return linkThat( invokes( AssetResourceController.class ).getServiceUsers( m_assetID,
                                                                            ProtocolTypeResource.fromProtocolType( m_object.getProtocol() ),
                                                                            m_object.getPort() ) ).withRel( "Asset Service Users" );
    }

    public EndpointResource setUsers( Collection<UserAccountResource> users ) {
        m_users = users;

        return this;
    }

    @JsonProperty( "userGroups" )
    @JsonView( APIViews.DetailsView.class )
    @Supported( from = APIVersion.V3 )
    public Link getUserGroups() {
        return linkThat( invokes( AssetResourceController.class ).getServiceUserGroups( m_assetID,
                                                                                        ProtocolTypeResource.fromProtocolType( m_object.getProtocol() ),
                                                                                        m_object.getPort() ) ).withRel( "Asset Service User Groups" );
    }

    public EndpointResource setUserGroups( Collection<UserGroupResource> userGroups ) {
        m_userGroups = userGroups;

        return this;
    }

    /**
     * Only the web applications link has no matching setter, so assemble never adds web
     * applications.
     */
    @JsonProperty( "webApplications" )
    @JsonView( APIViews.DetailsView.class )
    @Supported( from = APIVersion.V3 )
    public Link getWebApplications() {
        return linkThat( invokes( AssetResourceController.class ).getServiceWebApplications( m_assetID,
                                                                                      ProtocolTypeResource.fromProtocolType( m_object.getProtocol() ),
                                                                                      m_object.getPort() ) ).withRel( "Asset Service Web Applications" );
    }

    /**
     * Builds a fresh endpoint keyed by port and protocol, then sets the service name and adds the
     * assembled nested resources. The protocol string must be one ProtocolTypeResource.fromString
     * recognizes, which the isEnum check in validation covers; for example a port of 443 with a
     * recognized protocol string yields a natural ID of 443 and that string's protocol type.
     */
    @Override
    public Endpoint assemble() {
        Endpoint endpoint = new Endpoint( new EndpointNaturalID( m_port, ProtocolTypeResource.fromString( m_protocol )
                                                                                             .getProtocolType() ) );

        endpoint.setServiceName( m_name );

        endpoint.addUsers( IAssembler.extract( m_users ) );
        endpoint.addUserGroups( IAssembler.extract( m_userGroups ) );
        endpoint.addDatabases( IAssembler.extract( m_databases ) );
        // Configurations are gathered into a Set before being added, so attributes equal to each
        // other end up once, while users, groups and databases are passed as extracted.
        endpoint.addConfigurations( IAssembler.extract( m_attributes ).stream().collect( Collectors.toSet() ) );

        return endpoint;
    }

    @Override
    public Validation<EndpointResource> validation() {
        // Port and protocol must both be present; the when guard lets the enum check on protocol
        // run only when protocol is non-null, and a failed match reports
        // asset.endpoint.protocol.type.invalid. The nested users, groups, databases and attributes
        // given through the setters are then checked with allValid.
        return new Validation<>( this ).property( "port" )
                                       .value( m_port )
                                       .isNotNull()
                                       .property( "protocol" )
                                       .value( m_protocol )
                                       .isNotNull()
                                       .and()
                                       .when( m_protocol != null )
                                       .then( m_protocol )
                                       .isEnum( ProtocolTypeResource.class, ProtocolTypeResource::fromString )
                                       .withMessage( "asset.endpoint.protocol.type.invalid" )
                                       .allValid( m_users, m_userGroups, m_databases, m_attributes );
    }
}
