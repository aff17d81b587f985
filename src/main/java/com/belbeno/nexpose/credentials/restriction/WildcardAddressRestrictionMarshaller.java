/*
 * Stores a wildcard address restriction as its raw pattern string under "addressPattern".
 */
package com.belbeno.nexpose.credentials.restriction;

import net.sf.json.JSONObject;

/**
 * Marshaller for converting {@link WildcardAddressRestriction}s to and from JSON
 */
public class WildcardAddressRestrictionMarshaller extends RestrictionAdapter<WildcardAddressRestriction>
{
    public static final String ADDRESS_PATTERN = "addressPattern";

    @Override
    public String marshall( JSONObject jsonObject, WildcardAddressRestriction restriction )
    {
        jsonObject.put( ADDRESS_PATTERN, restriction.getAddressPattern() );
        return jsonObject.toString();
    }

    @Override
    public WildcardAddressRestriction unmarshall( String jsonString )
    {
        JSONObject jsonObject = JSONObject.fromObject( jsonString );
        // The stored pattern string goes straight to the constructor, which rebuilds the
        // PatternMatcher with '?' and '*' as the wildcards.
        return new WildcardAddressRestriction( jsonObject.getString( ADDRESS_PATTERN ) );
    }
}
