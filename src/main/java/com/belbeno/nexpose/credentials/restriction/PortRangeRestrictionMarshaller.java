/*
 * Writes a port range as startPort and endPort JSON fields and reads them back into a new
 * PortRangeRestriction.
 */
package com.belbeno.nexpose.credentials.restriction;

import net.sf.json.JSONObject;

/**
 * Marshaller for converting instances of {@link PortRangeRestriction} to and from JSON
 */
public class PortRangeRestrictionMarshaller extends RestrictionAdapter<PortRangeRestriction>
{
    public static final String START_PORT = "startPort";
    public static final String END_PORT = "endPort";

    @Override
    public String marshall( JSONObject jsonObject, PortRangeRestriction restriction )
    {
        jsonObject.put( START_PORT, restriction.getStartPort() );
        jsonObject.put( END_PORT, restriction.getEndPort() );
        return jsonObject.toString();
    }

    @Override
    public PortRangeRestriction unmarshall( String jsonString )
    {
        JSONObject jsonObject = JSONObject.fromObject( jsonString );

        // Values are read as text and parsed. The constructor rechecks the 1 to 65535 bounds and
        // swaps a reversed pair, so startPort 80 with endPort 20 comes back as 20 to 80.
        return new PortRangeRestriction( Integer.parseInt( jsonObject.getString( START_PORT ) ),
                Integer.parseInt( jsonObject.getString( END_PORT ) ) );
    }
}
