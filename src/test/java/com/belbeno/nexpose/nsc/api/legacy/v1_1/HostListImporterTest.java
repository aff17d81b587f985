package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.net.DNSName;
import com.belbeno.net.IPAddress;
import com.belbeno.nexpose.scan.ScanTargets;

import java.io.StringReader;
import java.math.BigInteger;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

/**
 * The Hosts element of an API scan request: ranges, single hosts and CIDR blocks read into the
 * scan's targets, and a bad address failing the request.
 */
class HostListImporterTest
{
    @Test
    void readsRangesHostsAndBlocksAndRefusesBadAddresses() throws Exception
    {
        HostListImporter importer = new HostListImporter();
        importer.parse(new StringReader("<Hosts><range from=\"10.0.0.1\" to=\"10.0.0.5\"/><range from=\"10.0.1.9\"/>"
            + "<host>db.example.com</host><cidr>192.168.0.0/30</cidr></Hosts>"));
        ScanTargets hosts = importer.getHostList();
        assertEquals(BigInteger.valueOf(5 + 1 + 4 + 1), hosts.getScanTargetCount());
        assertTrue(hosts.contains(new IPAddress("10.0.0.3")));
        assertTrue(hosts.contains(new IPAddress("10.0.1.9")));
        assertTrue(hosts.contains(new IPAddress("192.168.0.2")));
        assertTrue(hosts.contains(new DNSName("db.example.com")));

        importer.reset();
        assertTrue(importer.getHostList().isEmpty());
        assertThrows(SAXException.class, () -> importer.parse(new StringReader("<Hosts><range from=\"10.0.0.999\"/></Hosts>")));
    }
}
