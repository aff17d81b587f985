package com.belbeno.nexpose.scan.nmap.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belbeno.net.INetworkNode;
import com.belbeno.net.IPAddress;
import com.belbeno.net.NetworkNode;
import com.belbeno.nexpose.scan.nmap.INmapHostCallback;
import com.belbeno.nexpose.scan.nmap.INmapTaskCallback;
import com.belbeno.nexpose.scan.nmap.NmapHostState;
import com.belbeno.nexpose.scan.nmap.NmapPortProtocol;
import com.belbeno.nexpose.scan.nmap.NmapPortState;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The scan engine's reading of nmap's XML output: task progress, and for each host that the scan
 * asked about, its ports, OS guesses, TCP sequence and status with latency.
 */
class NmapXMLOutputCallbackTest {

    private static final String OUTPUT = "<?xml version=\"1.0\"?>\n<nmaprun scanner=\"nmap\">"
            + "<taskbegin task=\"SYN Stealth Scan\" time=\"1600000000\"/>"
            + "<taskprogress task=\"SYN Stealth Scan\" time=\"1600000005\" percent=\"50.00\" remaining=\"5\" etc=\"1600000010\"/>"
            + "<hosthint><status state=\"up\" reason=\"arp-response\" reason_ttl=\"0\"/>"
            + "<address addr=\"192.0.2.11\" addrtype=\"ipv4\"/></hosthint>"
            + "<hosthint><status state=\"down\" reason=\"no-response\" reason_ttl=\"0\"/>"
            + "<address addr=\"192.0.2.10\" addrtype=\"ipv4\"/></hosthint>"
            + "<host starttime=\"1600000001\" endtime=\"1600000009\">"
            + "<status state=\"up\" reason=\"syn-ack\" reason_ttl=\"0\"/>"
            + "<address addr=\"192.0.2.10\" addrtype=\"ipv4\"/><address addr=\"00:11:22:33:44:55\" addrtype=\"mac\"/>"
            + "<ports><port protocol=\"tcp\" portid=\"22\"><state state=\"open\" reason=\"syn-ack\" reason_ttl=\"64\"/></port></ports>"
            + "<os><osmatch name=\"Linux 4.X\" accuracy=\"96\" line=\"1\">"
            + "<osclass type=\"general purpose\" vendor=\"Linux\" osfamily=\"Linux\" osgen=\"4.X\" accuracy=\"96\"/>"
            + "</osmatch></os>"
            + "<tcpsequence index=\"260\" difficulty=\"Good luck!\" values=\"1,2\"/>"
            + "<times srtt=\"12345\" rttvar=\"3210\" to=\"100000\"/></host>"
            + "<host starttime=\"1\" endtime=\"2\"><status state=\"up\" reason=\"echo-reply\" reason_ttl=\"0\"/>"
            + "<address addr=\"198.51.100.1\" addrtype=\"ipv4\"/></host>"
            + "<taskend task=\"SYN Stealth Scan\" time=\"1600000010\"/></nmaprun>";

    private final List<String> m_calls = new ArrayList<>();

    private final INmapHostCallback m_hosts = new INmapHostCallback() {
        @Override
        public void handle(INetworkNode node, NmapPortProtocol protocol, Integer port, NmapPortState state, String reason) {
            m_calls.add("port " + node + " " + protocol + "/" + port + " " + state + " " + reason);
        }

        @Override
        public void handle(INetworkNode node, String vendor, String family, String generation, String type,
                String name, String accuracy) {
            m_calls.add("os " + node + " " + vendor + "|" + family + "|" + generation + "|" + type + "|" + name + "|" + accuracy);
        }

        @Override
        public void handle(INetworkNode node, String tcpSequenceIndex) {
            m_calls.add("tcpseq " + node + " " + tcpSequenceIndex);
        }

        @Override
        public void handle(INetworkNode node, String macAddress, String startTime, String endTime,
                NmapHostState state, String reason) {
            m_calls.add("status " + node + " " + macAddress + " " + startTime + "-" + endTime + " " + state + " " + reason);
        }

        @Override
        public void handle(INetworkNode node) {
            m_calls.add("hint " + node);
        }
    };

    private final INmapTaskCallback m_tasks = new INmapTaskCallback() {
        @Override
        public void taskBegin(String task, Long time) {
            m_calls.add("begin " + task + " " + time);
        }

        @Override
        public void taskEnd(String task, Long time) {
            m_calls.add("end " + task + " " + time);
        }

        @Override
        public void taskProgress(String task, Long time, Long remaining, Long etc, String percent) {
            m_calls.add("progress " + task + " " + time + " " + remaining + " " + etc + " " + percent);
        }
    };

    private static Map<InetAddress, Set<INetworkNode>> nodes(String... addresses) throws Exception {
        Map<InetAddress, Set<INetworkNode>> map = new HashMap<>();
        for (String address : addresses) {
            map.put(InetAddress.getByName(address), Collections.singleton(new NetworkNode(new IPAddress(address))));
        }
        return map;
    }

    private void handle(String xml, Map<InetAddress, Set<INetworkNode>> nodes) throws IOException {
        new NmapXMLOutputCallback().handle(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), nodes, m_tasks, m_hosts);
    }

    @Test
    void reportsTasksAndTheAskedHostsFindings() throws Exception {
        handle(OUTPUT, nodes("192.0.2.10", "192.0.2.11"));
        String node = new NetworkNode(new IPAddress("192.0.2.10")).toString();
        String hinted = new NetworkNode(new IPAddress("192.0.2.11")).toString();
        assertEquals(List.of(
                "begin SYN Stealth Scan 1600000000",
                "progress SYN Stealth Scan 1600000005 5 1600000010 50.00",
                "hint " + hinted,
                "port " + node + " TCP/22 OPEN reason=syn-ack:TTL=64",
                "os " + node + " Linux|Linux|4.X|general purpose|Linux 4.X|96",
                "tcpseq " + node + " 260",
                "status " + node + " 00:11:22:33:44:55 1600000001-1600000009 UP reason=syn-ack:latency=12ms:variance=3ms:timeout=100ms",
                "end SYN Stealth Scan 1600000010"), m_calls);
    }

    @Test
    void refusesBrokenOutput() {
        assertThrows(IOException.class, () -> handle("<nmaprun><host>", nodes("192.0.2.10")));
        assertThrows(NumberFormatException.class,
                () -> handle("<nmaprun><taskbegin task=\"x\" time=\"soon\"/></nmaprun>", nodes()));
    }
}
