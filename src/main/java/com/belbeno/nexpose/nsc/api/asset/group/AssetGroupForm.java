/*
 * Collects the fields of an asset group posted to the API, checks them, and builds a domain asset
 * group from them. Jackson fills the fields through the public setters. The search criteria stay a
 * raw JSON tree until they are needed. `validation()` is expected to pass before `assemble()`,
 * because `assemble()` compares `m_type` without a null check. `assemble()` gives back an
 * `IdentifiableAssetGroup` when an ID was posted and a plain `AssetGroup` otherwise.
 */
package com.belbeno.nexpose.nsc.api.asset.group;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.JsonNode;
import com.belbeno.nex.domain.asset.group.AssetGroup;
import com.belbeno.nex.domain.asset.group.IdentifiableAssetGroup;
import com.belbeno.nex.domain.search.criteria.IdentifiableSearchCriteria;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.search.criteria.SearchCriteriaID;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.spring.hateoas.resource.IAssembler;
import com.belbeno.validation.IValidatable;
import com.belbeno.validation.Validation;

import java.util.Arrays;

/**
 * Use to hold data submitted to the API that represents an asset group. Values can be transformed into asset groups by using the assemble method.
 *
 */
@JsonAutoDetect(setterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY)
public class AssetGroupForm implements IAssembler<AssetGroup> , IValidatable<AssetGroupForm>

{
	private Integer    m_id;
	private String     m_groupName;
	private String     m_description;
	/**
	 * Kept as the posted JSON tree and turned into criteria by serializing it back to text with
	 * `toString()`.
	 */
	private JsonNode   m_searchCriteria;
	private String     m_type;

	public Integer getId () { return m_id;  }
	public void    setId ( Integer id ) {  m_id = id; }

	public String getGroupName () {  return m_groupName; }
	public void   setGroupName ( String groupName ) {  m_groupName = groupName; }

	public String getDescription() {  return m_description; }
	public void   setDescription ( final String description ) {  m_description = description; }

	/**
	 * Builds a new `SearchCriteria` from the JSON text on each call, or returns null when no
	 * criteria were posted.
	 */
	public SearchCriteria getSearchCriteria() { return ( null != m_searchCriteria ? new SearchCriteria( m_searchCriteria.toString()) : null ); }
	public void           setSearchCriteria ( final JsonNode   criteria ) {  m_searchCriteria = criteria;}

	public String getType() {  return m_type; }
	public void   setType ( final String type ) {  m_type = type; }

	@SuppressWarnings("Duplicates")
	@Override
	public AssetGroup assemble () {

		SearchCriteria    sc     = null;
		// The comparison is exact and case-sensitive, so only "Dynamic" gets criteria. Any other
		// type, such as "Static", leaves `sc` null and the group is built without criteria.
		if ( m_type.equals( "Dynamic" )) {

			// An optional "searchCriteriaID" member inside the criteria object chooses between
			// criteria that refer to stored ones and new, unnamed criteria.
			final JsonNode scid = m_searchCriteria.get( "searchCriteriaID" );
			if ( null != scid ) {

				// The whole criteria JSON is passed on as text, including the "searchCriteriaID"
				// member itself.
				sc = new IdentifiableSearchCriteria( new SearchCriteriaID( scid.asInt()), m_searchCriteria.toString());

			}  // end if:  search criteria ID provided

			else {

				sc = new SearchCriteria( m_searchCriteria.toString());

			}  // end else:   no search criteria ID
			
		}  // end if:  dynamic group

		// A posted ID, for example 12, yields an `IdentifiableAssetGroup` with `AssetGroupID(12)`.
		// Without an ID the plain `AssetGroup` has no identity.
		final AssetGroup    group = ( null != m_id ? new IdentifiableAssetGroup( new AssetGroupID( m_id ), m_groupName, sc ) : new AssetGroup( m_groupName, sc ));

		group.setDescription( m_description );
		
		return group;
		
	}  // end method:  assemble()


	@Override
	public Validation<AssetGroupForm> validation() {

		// The group name must not be empty. The type must not be empty and must be exactly
		// "Dynamic" or "Static". A description is checked for emptiness only when one is given.
		// Search criteria are required even for static groups, although `assemble()` ignores them
		// there.
		return new Validation<>( this )

			.property( "groupName" ).value( m_groupName ).isNotEmpty().withDefaultMessage()

			.property( "type" )
				.value( m_type ).isNotEmpty().withDefaultMessage()
				.and().value( m_type  ).verify( Arrays.asList( "Dynamic", "Static" ).contains( m_type )).withMessage( "Valid values for type are: \"static\" and \"dynamic\"" )

			.property( "description" ).when( m_description !=  null ).then( m_description ).isNotEmpty().withDefaultMessage()

			.property( "searchCriteria" ).value( m_searchCriteria ).isNotNull().withDefaultMessage();

	}  // end method:  validation()
		
}  // end class:  AssetGroupForm
