/*
 * Syslog alert config that adds no fields, relying on the base class for name and endpoint.
 */
package com.belbeno.nexpose.nsc.controller.dto.scan;

import com.belbeno.nexpose.nsc.controller.dto.credentials.ServiceType;

@ServiceType
public class SyslogConfigDTO extends  AlertConfigDTO {

    public SyslogConfigDTO() {
    }

    public SyslogConfigDTO(String name, String endpoint) {
        super(name, endpoint);
    }
}
