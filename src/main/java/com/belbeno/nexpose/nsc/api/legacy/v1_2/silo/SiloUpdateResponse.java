package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The class that represents a silo update response.
 *
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name="SiloUpdateResponse")
public class SiloUpdateResponse extends SiloInstanceResponse
{
    /**
     * The default constructor. An exception will be thrown if constructor is invoked.
     */
    SiloUpdateResponse()
    {
        // Package-private and always throwing, so no response is ever created without its sync
        // token and silo ID.
        throw new RuntimeException("The default constructor may not be invoked.");
    }
    
    /**
     * Constructs an object with the specified properties.
     * 
     * @param syncToken The synchronized token. It will be <CODE>null</CODE> for commands 
     *                   that do not support synchronization.
     * @param siloId The silo ID.
     */
    public SiloUpdateResponse(
            String syncToken,
            String siloId)
    {
        super(syncToken);
        
        // The ID is set after the token, through the inherited setter. A null token means the
        // command has no synchronization.
        setSiloID(siloId);
    }
}
