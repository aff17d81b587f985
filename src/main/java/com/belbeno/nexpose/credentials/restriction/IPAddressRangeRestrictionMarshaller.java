/*
 * Stores an IP address range restriction as its string form under "addressRange" and rebuilds it
 * through the string constructor.
 */
package com.belbeno.nexpose.credentials.restriction;

import com.belbeno.net.InvalidAddressException;
import com.belbeno.nexpose.credentials.repo.RestrictionMarshallingException;

import net.sf.json.JSONObject;

/**
 * Marshaller for converting to/from JSON
 */
public class IPAddressRangeRestrictionMarshaller extends RestrictionAdapter<IPAddressRangeRestriction>
{
    public static final String ADDRESS_RANGE = "addressRange";

    @Override
    public IPAddressRangeRestriction unmarshall( String string ) throws RestrictionMarshallingException
    {
        JSONObject jsonObject = JSONObject.fromObject( string );

        try
        {
            // The string constructor tries range syntax first and then falls back to a single
            // address, so either form is accepted here.
            return new IPAddressRangeRestriction( jsonObject.getString( ADDRESS_RANGE ) );
        }
        catch ( InvalidAddressException invalidAddressException )
        {
            // Address parse failures surface as the marshalling exception, with the original kept
            // as the cause.
            throw new RestrictionMarshallingException( "Could not parse address", invalidAddressException );
        }
    }

    @Override
    public String marshall( JSONObject jsonObject, IPAddressRangeRestriction restriction ) throws RestrictionMarshallingException
    {
        jsonObject.put( ADDRESS_RANGE, restriction.getAddressRange().toString() );
        return jsonObject.toString();
    }
}
