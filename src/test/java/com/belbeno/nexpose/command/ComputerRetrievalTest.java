package com.belbeno.nexpose.command;

import static com.belbeno.nexpose.command.PluginHost.AGENT_1;
import static com.belbeno.nexpose.command.PluginHost.AGENT_2;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belbeno.nexpose.domain.EPOAsset;
import com.mcafee.epo.core.services.EPOComputerService;
import com.mcafee.epo.core.services.EPOGroupService;
import com.mcafee.orion.core.auth.OrionUser;
import com.mcafee.orion.core.auth.UserLoader;
import com.mcafee.orion.core.cmd.CommandInvoker;
import com.mcafee.orion.core.cmd.CommandSpec;
import com.mcafee.orion.core.spring.SpringResource;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The host's nexpose.retrieveComputerDetails command: the complete computers of the whole system
 * tree as assets, optionally only those updated after a time stamp.
 */
class ComputerRetrievalTest {

    private static final String NODE_1 = "1 web01.lab.example 192.0.2.11 00:16:3e:00:00:01 1 " + AGENT_1 + " 2026-12-01T08:00:00Z";
    private static final String NODE_2 = "2 DB01 192.0.2.12 00:16:3e:00:00:02 1 " + AGENT_2 + " 2026-12-10T12:30:00.123Z";

    private final OrionUser m_admin = new UserLoader().addUser("admin", false, true, List.of("administrator"));
    private CommandInvoker m_invoker;

    @BeforeEach
    void setUp() throws Exception {
        m_invoker = new CommandInvoker(PluginHost.database());
        SpringResource sql = new SpringResource("nexpose-extension/sql.xml");
        SpringResource messages = PluginHost.messages();
        m_invoker.register(() -> {
            ComputerRetrieval command = new ComputerRetrieval();
            command.setCommandSpec(new CommandSpec("nexpose.retrieveComputerDetails"));
            command.setSqlresource(sql);
            command.setEpoComputerService(new EPOComputerService());
            command.setEpoGroupService(new EPOGroupService());
            command.setResource(messages);
            return command;
        });
    }

    @Test
    void retrievesTheCompleteComputersOfTheWholeTree() throws Exception {
        assertEquals(List.of(NODE_1, NODE_2), retrieve(Map.of()));
    }

    @Test
    void keepsOnlyComputersUpdatedStrictlyAfterTheFilterAndRefusesOthers() throws Exception {
        String node1Stamp = String.valueOf(Instant.parse("2026-12-01T08:00:00Z").toEpochMilli());
        assertEquals(List.of(NODE_2), retrieve(Map.of("filterTimeStamp", node1Stamp)));
        assertEquals(List.of(), retrieve(Map.of("filterTimeStamp", "0")));
        assertThrows(NumberFormatException.class, () -> retrieve(Map.of("filterTimeStamp", "yesterday")));
    }

    private List<String> retrieve(Map<String, String> parameters) throws Exception {
        Collection<?> assets = (Collection<?>) m_invoker.invoke("nexpose.retrieveComputerDetails", parameters, m_admin);
        return assets.stream().map(EPOAsset.class::cast).map(a -> a.getNodeID() + " " + a.getHostname() + " " + a.getIpaddress() + " "
            + a.getMacAddress() + " " + a.getTenantID() + " " + a.getAgentGUID() + " " + Instant.ofEpochMilli(a.getLastUpdatedTimeStamp()))
            .collect(Collectors.toList());
    }
}
