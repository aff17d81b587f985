/*
 * Exposes a Database model as JSON, with id and name in both views and description only in the
 * detail view, and rebuilds a Database from request data. Getters read the model held by the base
 * class through m_object; setters write private fields that feed validation and assemble. The id
 * is optional on input and defaults to zero.
 */
package com.belbeno.nexpose.nsc.api.asset;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.model.asset.Database;
import com.belbeno.nexpose.nsc.api.APIComposedResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.hateoas.resource.IAssembler;
import com.belbeno.validation.IValidatable;
import com.belbeno.validation.Validation;

/**
 * DatabaseResource is the resource representation of a Database asset object.
 */
@JsonTypeName( "Database" )
public class DatabaseResource extends APIComposedResource<Database> implements IAssembler<Database>,
                                                                               IValidatable<DatabaseResource> {
    /**
     * Starts at 0 so assemble has an id even when the request sends none; setID(null) replaces it
     * with null, which the optional check in validation accepts.
     */
    private Integer m_id = 0;
    private String  m_name;
    private String  m_description;

    public DatabaseResource() {
    }

    public DatabaseResource( Database database ) {
        super( database );
    }

    @JsonProperty( "id" )
    @JsonView( { APIViews.SummaryView.class, APIViews.DetailsView.class } )
    @Supported( from = APIVersion.V3 )
    public Integer getID() {
        return m_object.getID();
    }

    public DatabaseResource setID( Integer id ) {
        m_id = id;

        return this;
    }

    @JsonProperty( "name" )
    @JsonView( { APIViews.SummaryView.class, APIViews.DetailsView.class } )
    @Supported( from = APIVersion.V3 )
    public String getName() {
        return m_object.getName();
    }

    public DatabaseResource setName( String name ) {
        m_name = name;

        return this;
    }

    @JsonProperty( "description" )
    @JsonView( APIViews.DetailsView.class )
    @Supported( from = APIVersion.V3 )
    public String getDescription() {
        return m_object.getDescription();
    }

    public DatabaseResource setDescription( String description ) {
        m_description = description;

        return this;
    }

    @Override
    public Database assemble() {
        // Description is passed through unchecked; only id and name are constrained by validation.
        return new Database( m_id, m_name, m_description );
    }

    @Override
    public Validation<DatabaseResource> validation() {
        // Id may be absent but, when present, must not be negative, so -1 fails and 0 passes; name
        // must be present, so a body with only a description fails on name.
        return new Validation<>( this ).property( "id" )
                                       .value( m_id )
                                       .optional()
                                       .isNonNegative()
                                       .withDefaultMessage()
                                       .property( "name" )
                                       .value( m_name )
                                       .isNotNull()
                                       .withDefaultMessage();
    }
}
