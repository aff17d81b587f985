/*
 * Presents an operating system as a JSON resource on the experimental API version and rebuilds an
 * OperatingSystem from request data. Getters read the wrapped model, except for the CPE name,
 * which is passed in alongside it; setters fill private fields that only assemble reads.
 * Description, system name and CPE are read-only and have no setters, so they never reach the
 * assembled model. Unlike the other asset resources here, it has no separate validation method and
 * checks its input inside assemble.
 */
package com.belbeno.nexpose.nsc.api.asset;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.model.asset.OperatingSystem;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.hateoas.resource.ComposedResource;
import com.belbeno.spring.hateoas.resource.IAssembler;
import com.belbeno.spring.rest.json.ReadOnly;
import com.belbeno.validation.Validation;

@JsonTypeName( "Operating System" )
public class ExperimentalOperatingSystemResource extends ComposedResource<OperatingSystem> implements IAssembler<OperatingSystem> {
    /**
     * Set only by the two-argument constructor; no setter writes it.
     */
    private String m_cpeName;
    /**
     * Input-side fields; assemble passes all six to the OperatingSystem constructor in this order.
     */
    private String m_vendor;
    private String m_family;
    private String m_product;
    private String m_version;
    private String m_architecture;
    private String m_type;

    public ExperimentalOperatingSystemResource() {
    }

    /**
     * The CPE name is stored as given and returned unchanged by getCPE.
     */
    public ExperimentalOperatingSystemResource( OperatingSystem operatingSystem, String cpeName ) {
        super( operatingSystem );

        m_cpeName = cpeName;
    }

    @JsonProperty( "vendor" )
    @JsonView( APIViews.DetailsView.class )
    @Supported( from = APIVersion.EXPERIMENTAL )
    public String getVendor() {
        return m_object.getVendor();
    }

    public ExperimentalOperatingSystemResource setVendor( String vendor ) {
        m_vendor = vendor;

        return this;
    }

    @JsonProperty( "family" )
    @JsonView( APIViews.DetailsView.class )
    @Supported( from = APIVersion.EXPERIMENTAL )
    public String getFamily() {
        return m_object.getFamily();
    }

    public ExperimentalOperatingSystemResource setFamily( String family ) {
        m_family = family;

        return this;
    }

    @JsonProperty( "product" )
    @JsonView( APIViews.DetailsView.class )
    @Supported( from = APIVersion.EXPERIMENTAL )
    public String getProduct() {
        return m_object.getProduct();
    }

    public ExperimentalOperatingSystemResource setProduct( String product ) {
        m_product = product;

        return this;
    }

    @JsonProperty( "version" )
    @JsonView( APIViews.DetailsView.class )
    @Supported( from = APIVersion.EXPERIMENTAL )
    public String getVersion() {
        return m_object.getVersion();
    }

    public ExperimentalOperatingSystemResource setVersion( String version ) {
        m_version = version;

        return this;
    }

    @JsonProperty( "architecture" )
    @JsonView( APIViews.DetailsView.class )
    @Supported( from = APIVersion.EXPERIMENTAL )
    public String getArchitecture() {
        return m_object.getArchitecture();
    }

    public ExperimentalOperatingSystemResource setArchitecture( String architecture ) {
        m_architecture = architecture;

        return this;
    }

    @JsonProperty( "type" )
    @JsonView( APIViews.DetailsView.class )
    @Supported( from = APIVersion.EXPERIMENTAL )
    public String getType() {
        return m_object.getType();
    }

    public ExperimentalOperatingSystemResource setType( String type ) {
        m_type = type;

        return this;
    }

    /**
     * Description and system name appear in both views; every other property is detail-only.
     */
    @JsonProperty( "description" )
    @JsonView( { APIViews.SummaryView.class, APIViews.DetailsView.class } )
    @Supported( from = APIVersion.EXPERIMENTAL )
    @ReadOnly
    public String getDescription() {
        return m_object.getDescription();
    }

    @JsonProperty( "systemName" )
    @JsonView( { APIViews.SummaryView.class, APIViews.DetailsView.class } )
    @Supported( from = APIVersion.EXPERIMENTAL )
    @ReadOnly
    public String getSystemName() {
        return m_object.getSystemName();
    }

    @JsonProperty( "cpe" )
    @JsonView( APIViews.DetailsView.class )
    @Supported( from = APIVersion.EXPERIMENTAL )
    @ReadOnly
    public String getCPE() {
        return m_cpeName;
    }

    @Override
    public OperatingSystem assemble() {
        // Requires at least one of vendor, family or product to be defined before building,
        // reporting asset.os.name.missing otherwise; version, architecture and type alone are not
        // enough. For example, a request with only version 10 fails, while one with just a family
        // passes.
        new Validation<>( this ).oneOf( m_vendor, m_family, m_product )
                                .isDefined()
                                .withMessage( "asset.os.name.missing" )
                                .enforce();

        // Fields left unset reach the constructor as null.
        return new OperatingSystem( m_vendor, m_family, m_product, m_version, m_architecture, m_type );
    }
}
