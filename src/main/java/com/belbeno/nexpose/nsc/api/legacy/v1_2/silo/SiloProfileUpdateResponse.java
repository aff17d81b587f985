package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The class that represents a silo profile update response.
 *
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name="SiloProfileUpdateResponse")
public class SiloProfileUpdateResponse extends SiloProfileInstanceResponse
{
    /**
     * The default constructor. An exception will be thrown if constructor is invoked.
     */
    public SiloProfileUpdateResponse()
    {
        // This no-arg constructor lets the type bind, but the response is never unmarshalled. Any
        // attempt to create it without arguments fails at once.
        throw new RuntimeException("The default constructor may not be invoked.");
    }
    
    /**
     * Constructs an object with the specified properties.
     * 
     * @param syncToken The synchronized token. It will be <CODE>null</CODE> for commands 
     *                   that do not support synchronization.
     * @param siloProfileId The silo profile ID.
     */
    public SiloProfileUpdateResponse(
            String syncToken,
            String siloProfileId)
    {
        super(syncToken);
        
        // The sync token is passed through unchanged and is null for commands without
        // synchronization.
        setSiloProfileID(siloProfileId);
    }
}
