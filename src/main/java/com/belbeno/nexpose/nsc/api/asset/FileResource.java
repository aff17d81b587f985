/*
 * Presents a file or directory as a JSON resource with name, size, type and sorted attributes, and
 * rebuilds a File from request data. Getters read the model held by the base class; setters fill
 * private fields that validation checks and assemble uses. The type travels as a string on input
 * and as a FileTypeResource on output, and it decides both whether the assembled file is a
 * directory and whether a size may be given.
 */
package com.belbeno.nexpose.nsc.api.asset;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.model.asset.File;
import com.belbeno.nexpose.nsc.api.APIComposedResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.hateoas.resource.IAssembler;
import com.belbeno.validation.IValidatable;
import com.belbeno.validation.Validation;

import java.util.Collection;
import java.util.Comparator;
import java.util.stream.Collectors;

/**
 * FileResource is the resource representation of a file asset object.
 */
@JsonTypeName( "File" )
public class FileResource extends APIComposedResource<File> implements IAssembler<File>, IValidatable<FileResource> {
    private String                        m_name;
    private Long                          m_size;
    private String                        m_type;

    private Collection<AttributeResource> m_attributes;

    public FileResource() {
    }

    public FileResource( File file ) {
        super( file );
    }

    @JsonProperty( "name" )
    @JsonView( { APIViews.SummaryView.class, APIViews.DetailsView.class } )
    @Supported( from = APIVersion.V3 )
    public String getName() {
        return m_object.getName();
    }

    public FileResource setName( String name ) {
        m_name = name;

        return this;
    }

    @JsonProperty( "size" )
    @JsonView( { APIViews.SummaryView.class, APIViews.DetailsView.class } )
    @Supported( from = APIVersion.V3 )
    public Long getSize() {
        // Directories report no size, so the JSON shows null for them instead of the model's size.
        return m_object.isDirectory() ? null : m_object.getSize();
    }

    public FileResource setSize( Long size ) {
        m_size = size;

        return this;
    }

    @JsonProperty( "type" )
    @JsonView( { APIViews.SummaryView.class, APIViews.DetailsView.class } )
    @Supported( from = APIVersion.V3 )
    public FileTypeResource getType() {
        return FileTypeResource.fromFile( m_object );
    }

    public FileResource setType( String type ) {
        m_type = type;

        return this;
    }

    @JsonProperty( "attributes" )
    @JsonView( { APIViews.SummaryView.class, APIViews.DetailsView.class } )
    @Supported( from = APIVersion.V3 )
    public Collection<AttributeResource> getAttributes() {
        // Each model attribute is wrapped and the list is ordered by name, so attributes named b
        // and a serialize as a then b regardless of the model's order.
        return m_object.getAttributes()
                       .stream()
                       .map( AttributeResource::new )
                       .sorted( Comparator.comparing( AttributeResource::getName ) )
                       .collect( Collectors.toList() );
    }

    public FileResource setAttributes( Collection<AttributeResource> attributes ) {
        m_attributes = attributes;

        return this;
    }

    @Override
    public File assemble() {
        // Type matching is case-insensitive through fromString; a missing or unrecognized type
        // builds a regular file.
        boolean isDirectory = m_type != null && FileTypeResource.fromString( m_type ) == FileTypeResource.DIRECTORY;

        // An absent size is passed as -1; for example, name readme with no size and type directory
        // builds a directory with size -1.
        return new File( m_name, (m_size == null) ? -1L : m_size, isDirectory ).addAttributes( IAssembler.extract( m_attributes ) );
    }

    @Override
    public Validation<FileResource> validation() {
        // Name must be present, and size, when given, must not be negative. When type is
        // directory, size must be absent, so type directory with size 10 fails with
        // asset.file.directory.size.invalid. Type, when given, must be file or directory in any
        // case.
        return new Validation<>( this ).property( "name" )
                                       .value( m_name )
                                       .isNotNull()
                                       .property( "size" )
                                       .value( m_size )
                                       .optional()
                                       .isNonNegative()
                                       .withMessage( "asset.file.size.invalid" )
                                       .property( "size" )
                                       .when( m_type != null && FileTypeResource.fromString( m_type ) == FileTypeResource.DIRECTORY )
                                       .then( m_size )
                                       .isNull()
                                       .withMessage( "asset.file.directory.size.invalid" )
                                       .property( "type" )
                                       .value( m_type )
                                       .optional()
                                       .isEnum( FileTypeResource.class, FileTypeResource::fromString )
                                       .withMessage( "asset.file.type.invalid" );
    }
}
