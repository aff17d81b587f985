package com.belbeno.nexpose.command;

import static com.belbeno.nexpose.command.PluginHost.AGENT_1;
import static com.belbeno.nexpose.command.PluginHost.AGENT_2;
import static com.belbeno.nexpose.command.PluginHost.AGENT_4;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mcafee.epo.core.services.EPOComputerService;
import com.mcafee.orion.core.auth.OrionUser;
import com.mcafee.orion.core.auth.UserLoader;
import com.mcafee.orion.core.cmd.CommandInvoker;
import com.mcafee.orion.core.cmd.CommandSpec;
import com.mcafee.orion.core.spring.SpringResource;
import com.mcafee.orion.core.util.OrionUploadFileItem;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The host's nexpose.importComputerRiskScores command: an uploaded JSON list of risk scores, one
 * row an agent, inserted or updated.
 */
class ImportComputerRiskScoresTest {

    private final OrionUser m_admin = new UserLoader().addUser("admin", false, true, List.of("administrator"));
    private DataSource m_dataSource;
    private CommandInvoker m_invoker;

    @BeforeEach
    void setUp() throws Exception {
        m_dataSource = PluginHost.database();
        m_invoker = new CommandInvoker(m_dataSource);
        SpringResource sql = new SpringResource("nexpose-extension/sql.xml");
        SpringResource messages = PluginHost.messages();
        m_invoker.register(() -> {
            ImportComputerRiskScores command = new ImportComputerRiskScores();
            command.setCommandSpec(new CommandSpec("nexpose.importComputerRiskScores"));
            command.setSqlresource(sql);
            command.setEpoComputerService(new EPOComputerService());
            command.setResource(messages);
            return command;
        });
    }

    @Test
    void insertsNewScoresAndUpdatesStoredOnes() throws Exception {
        assertEquals(2, upload("[{\"agentGUID\":\"" + AGENT_1 + "\",\"riskScore\":712.5}, {\"agentGUID\":\"" + AGENT_2 + "\",\"riskScore\":0}]"));
        assertEquals(2, upload("[{\"agentGUID\":\"" + AGENT_1 + "\",\"riskScore\":1024.25}, {\"agentGUID\":\"" + AGENT_4 + "\",\"riskScore\":88}]"));
        assertEquals(Map.of(AGENT_1, 1024.25, AGENT_2, 0.0, AGENT_4, 88.0), scores());
    }

    @Test
    void storesAnAgentListedTwiceOnceWithItsLastScore() throws Exception {
        assertEquals(2, upload("[{\"agentGUID\":\"" + AGENT_1 + "\",\"riskScore\":3.5}, {\"agentGUID\":\"" + AGENT_1 + "\",\"riskScore\":7}]"));
        assertEquals(Map.of(AGENT_1, 7.0), scores());
    }

    @Test
    void dropsUnknownAgentsNegativeScoresAndUnreadableFilesAndRefusesAMissingFile() throws Exception {
        assertEquals(1, upload("[{\"agentGUID\":\"" + AGENT_1 + "\",\"riskScore\":3.5}, {\"agentGUID\":\"00000000-DEAD-4000-8000-000000000000\","
            + "\"riskScore\":3.5}, {\"agentGUID\":\"" + AGENT_4 + "\",\"riskScore\":-1}, {\"riskScore\":2}]"));
        assertEquals(0, upload("{\"agentGUID\":\"" + AGENT_2 + "\",\"riskScore\":1}"));
        assertEquals(0, upload("[]"));
        assertEquals(Map.of(AGENT_1, 3.5), scores());
        assertThrows(IllegalArgumentException.class, () -> m_invoker.invoke("nexpose.importComputerRiskScores", Map.of(), m_admin));
    }

    private Object upload(String json) throws Exception {
        return m_invoker.invoke("nexpose.importComputerRiskScores", Map.of("nexposeAssetRiskScoresList",
            new OrionUploadFileItem("riskScores.json", json.getBytes(StandardCharsets.UTF_8))), m_admin);
    }

    private Map<String, Double> scores() throws Exception {
        Map<String, Double> scores = new TreeMap<>();
        try (Connection connection = m_dataSource.getConnection();
             ResultSet rs = connection.createStatement().executeQuery("SELECT agent_guid, risk_score FROM nexpose_asset_risk_score")) {
            while (rs.next()) {
                scores.put(rs.getString(1), rs.getDouble(2));
            }
        }
        return scores;
    }
}
