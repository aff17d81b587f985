/*
 * Adapts a model Attribute to a name/value JSON resource and back. Getters read the wrapped
 * attribute given to the one-argument constructor, while the setters fill separate fields that
 * only assemble and validation read, so output and input never share state. A resource built from
 * request data is validated, which requires a name, and assemble turns the two fields into a new
 * Attribute.
 */
package com.belbeno.nexpose.nsc.api.asset;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.contracts.Contracts;
import com.belbeno.model.asset.types.Attribute;
import com.belbeno.nexpose.nsc.api.APIComposedResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.hateoas.resource.IAssembler;
import com.belbeno.validation.IValidatable;
import com.belbeno.validation.Validation;

public class AttributeResource extends APIComposedResource<Attribute> implements IAssembler<Attribute>,
                                                                                 IValidatable<AttributeResource> {
    private Attribute m_attribute;

    private String    m_name;
    private String    m_value;

    public AttributeResource() {
    }

    /**
     * Only instances built here can serve the getters, since they read the wrapped attribute; the
     * no-argument form is for incoming data.
     */
    public AttributeResource( Attribute attribute ) {
        m_attribute = Contracts.nonNullValue( attribute, "attribute" );
    }

    @JsonProperty( "name" )
    @JsonView( { APIViews.SummaryView.class, APIViews.DetailsView.class } )
    @Supported( from = APIVersion.V3 )
    public String getName() {
        return m_attribute.getName();
    }

    public AttributeResource setName( String name ) {
        m_name = name;

        return this;
    }

    @JsonProperty( "value" )
    @JsonView( { APIViews.SummaryView.class, APIViews.DetailsView.class } )
    @Supported( from = APIVersion.V3 )
    public String getValue() {
        return m_attribute.getValue();
    }

    public AttributeResource setValue( String value ) {
        m_value = value;

        return this;
    }

    /**
     * Builds from the setter fields alone, so a value left unset becomes null.
     */
    @Override
    public Attribute assemble() {
        return new Attribute( m_name, m_value );
    }

    @Override
    public Validation<AttributeResource> validation() {
        return new Validation<>( this ).property( "name" )
                                       .value( m_name )
                                       .isNotNull()
                                       .withDefaultMessage();
    }
}
