package com.belbeno.nexpose.nsc.controller.dto;

import com.belbeno.csv.CSVColumnMapping;
import com.belbeno.nexpose.vmware.nsx.NSXConfig;

/**
 * An NSX manager connection as the NSX listing exports it, one CSV row each; its credentials stay
 * out. The conversion service makes it from an NSXConfig through this constructor.
 */
public class NSXConfigDTO {
    private final String m_name;
    private final String m_address;
    private final int m_port;
    private final String m_userName;

    public NSXConfigDTO(NSXConfig config) {
        m_name = config.getName();
        m_address = config.getAddress();
        m_port = config.getPort();
        m_userName = config.getUserName();
    }

    @CSVColumnMapping(name = "name", order = 1)
    public String getName() {
        return m_name;
    }

    @CSVColumnMapping(name = "address", order = 2)
    public String getAddress() {
        return m_address;
    }

    @CSVColumnMapping(name = "port", order = 3)
    public int getPort() {
        return m_port;
    }

    @CSVColumnMapping(name = "userName", order = 4)
    public String getUserName() {
        return m_userName;
    }
}
