/*
 * Holds the serial number, distinguished name, host name, port and root directory of an NSC, all
 * fixed at construction. Equality and hash code use the serial number alone, so two locators with
 * the same serial number but a different host or port count as equal.
 */
package com.belbeno.nexpose.report;

import java.io.File;

public class NSCLocator {

    private String m_sn;
    private String m_dn;
    private String  m_hostname;
    private int m_port;
    private File m_rootDir;

    public NSCLocator(String serialNumber, String distinguishedName,
            String hostname, int port, File rootDir) {
        m_sn = serialNumber;
        m_dn = distinguishedName;
        m_hostname = hostname;
        m_port = port;
        m_rootDir = rootDir;
    }

    public String getSerialNumber() {
        return m_sn;
    }

    public String getDN() {
        return m_dn;
    }

    public String getHostName() {
        return m_hostname;
    }

    public int getPort() {
        return m_port;
    }

    public File getRootDir() {
        return m_rootDir;
    }

    @Override
    public int hashCode() {
        return m_sn.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof NSCLocator) {
            NSCLocator other = (NSCLocator) obj;
            return this.m_sn.equals(other.m_sn);
        }
        return false;
    }
}
