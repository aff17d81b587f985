/*
 * Maps each credential service category to a lower-case JSON name and back. Jackson writes a
 * constant through getName and reads one through fromString. fromString matches names without
 * regard to case and yields null for unknown or null input.
 */
package com.belbeno.nexpose.nsc.api.credentials;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.belbeno.contracts.Contracts;
import com.belbeno.jess.credentials.ServiceCategory;

import java.util.Locale;

public enum ServiceCategoryTypeResource
{
    AS400(ServiceCategory.AS400),
    CIFS(ServiceCategory.CIFS),
    CIFSHASH(ServiceCategory.CIFSHASH),
    CVS(ServiceCategory.CVS),
    DB2(ServiceCategory.DB2),
    FTP(ServiceCategory.FTP),
    HTTP(ServiceCategory.HTTP),
    MYSQL(ServiceCategory.MYSQL),
    NOTES(ServiceCategory.NOTES),
    ORACLE(ServiceCategory.ORACLE),
    POP(ServiceCategory.POP),
    POSTGRESQL(ServiceCategory.POSTGRESQL),
    REMOTE_EXEC(ServiceCategory.REMOTE_EXEC),
    SNMP(ServiceCategory.SNMP),
    SNMPV3(ServiceCategory.SNMPV3),
    SSH(ServiceCategory.SSH),
    SSH_KEY(ServiceCategory.SSH_KEY),
    SYBASE(ServiceCategory.SYBASE),
    TDS(ServiceCategory.TDS),
    TELNET(ServiceCategory.TELNET)
    ;

    /**
     * The ServiceCategory constant each value was declared with, set once by the constructor.
     */
    private ServiceCategory m_serviceCategoryType;

    ServiceCategoryTypeResource(ServiceCategory serviceCategoryType)
    {
        m_serviceCategoryType = Contracts.nonNullValue(serviceCategoryType, "serviceCategory");
    }

    @JsonValue
    public String getName()
    {
        // Locale.US keeps the result the same whatever the default locale is, so REMOTE_EXEC
        // always serialises as "remote_exec".
        return name().toLowerCase(Locale.US);
    }

    @JsonCreator
    public static ServiceCategoryTypeResource fromString(final String value)
    {
        ServiceCategoryTypeResource serviceCategoryTypeResource = null;
        if( value != null )
        {
            // Linear scan over all twenty constants: "SSH_KEY" and "Ssh_Key" both match SSH_KEY,
            // while "ssh-key" matches nothing and leaves the result null.
            for( ServiceCategoryTypeResource serviceCategoryType : ServiceCategoryTypeResource.values())
            {
                if (serviceCategoryType.getName().equalsIgnoreCase(value))
                {
                    serviceCategoryTypeResource = serviceCategoryType;
                    break;
                }
            }
        }

        return serviceCategoryTypeResource;
    }
}
