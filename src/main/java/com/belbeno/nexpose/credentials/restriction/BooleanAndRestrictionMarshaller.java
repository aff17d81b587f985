/*
 * Converts an AND restriction to and from JSON by nesting each child's own JSON object in a
 * "collection" array. Marshalling asks each child's RestrictionType for its marshaller.
 * Unmarshalling reads each element's type field to find the marshaller that rebuilds it, so nested
 * AND restrictions recurse through this same class.
 */
package com.belbeno.nexpose.credentials.restriction;

import com.belbeno.nexpose.credentials.repo.RestrictionMarshallingException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Marshaller for converting to/from JSON
 */
public class BooleanAndRestrictionMarshaller extends RestrictionAdapter<BooleanAndRestriction>
{
    // Values used for marshalling/unmarshalling to JSON
    public static final String COLLECTION = "collection";

    @Override
    public String marshall( JSONObject jsonObject, BooleanAndRestriction restriction ) throws RestrictionMarshallingException
    {
        final JSONArray jsonArray = new JSONArray();
        for ( IRestriction childRestriction : restriction.getRestrictions() )
        {
            // Marshal each child restriction
            RestrictionType childRestrictionType = childRestriction.getType();
            // The enum hands back a wildcard marshaller, and the cast assumes the marshaller
            // registered for a child's type accepts that child's class.
            @SuppressWarnings( "unchecked" )
            IRestrictionMarshaller<IRestriction> childRestrictionMarshaller =
                    ( IRestrictionMarshaller<IRestriction> ) childRestrictionType.getMarshaller();
            String childRestrictionJSONString = childRestrictionMarshaller.marshall( childRestriction );
            // Reparsing the child's string stores it in the array as nested JSON rather than as a
            // quoted string, which unmarshall relies on when it casts each element to JSONObject.
            JSONObject childRestrictionJSONObject = JSONObject.fromObject( childRestrictionJSONString );

            jsonArray.add( childRestrictionJSONObject );
        }

        jsonObject.put( COLLECTION, jsonArray );
        return jsonObject.toString();
    }

    @Override
    public BooleanAndRestriction unmarshall( String jsonString ) throws RestrictionMarshallingException
    {
        JSONObject jsonObject = JSONObject.fromObject( jsonString );
        JSONArray jsonArray = JSONArray.fromObject( jsonObject.get( COLLECTION ) );
        Iterator iterator = jsonArray.iterator();

        List<IRestriction> restrictions = new ArrayList<>( jsonArray.size() );

        while ( iterator.hasNext() )
        {
            JSONObject childRestrictionJSONObject = ( JSONObject ) iterator.next();

            String childRestrictionJSONString = childRestrictionJSONObject.toString();

            // Picks the child's marshaller from its own type field, matched case-insensitively
            // against the enum names, and hands that marshaller the child's full JSON text.
            RestrictionType restrictionType = RestrictionType.fromTypeName( childRestrictionJSONObject.getString( TYPE ) );
            IRestrictionMarshaller<? extends IRestriction> restrictionMarshaller = restrictionType.getMarshaller();
            IRestriction restriction = restrictionMarshaller.unmarshall( childRestrictionJSONString );

            restrictions.add( restriction );
        }

        // An empty collection yields an AND with no children, which matches any instance.
        return new BooleanAndRestriction( restrictions.toArray( new IRestriction[ restrictions.size() ] ) );
    }
}
