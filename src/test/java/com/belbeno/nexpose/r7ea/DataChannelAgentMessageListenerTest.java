package com.belbeno.nexpose.r7ea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nexpose.command.PluginHost;
import com.belbeno.nexpose.settings.NexposeServerSetting;
import com.mcafee.epo.dataChannel.model.EPOBaseDataChannelData;
import com.mcafee.epo.dataChannel.service.DataChannelMessageService;
import com.mcafee.orion.core.auth.OrionUser;
import com.mcafee.orion.core.auth.UserLoader;
import com.mcafee.orion.core.config.OrionServerPropertiesService;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The agents' request for the extension's settings: NexposeServerSetting keeps the four settings
 * as server properties, and DataChannelAgentMessageListener answers the agent that asks with one
 * message a setting.
 */
class DataChannelAgentMessageListenerTest {

    private final OrionUser m_admin = new UserLoader().addUser("admin", false, true, List.of("administrator"));
    private final OrionServerPropertiesService m_properties = new OrionServerPropertiesService();
    private final DataChannelMessageService m_dataChannel = new DataChannelMessageService();
    private final DataChannelAgentMessageListener m_listener = new DataChannelAgentMessageListener();

    @BeforeEach
    void setUp() throws Exception {
        m_listener.setMessageType("S_NEXPOS6000_R7EARequest");
        m_listener.setDataChannelService(m_dataChannel);
        m_listener.setServerPropService(m_properties);
        m_listener.setResource(PluginHost.messages());
        m_listener.setLocale(Locale.getDefault());
        m_listener.setSendingUser(m_admin);
    }

    @Test
    void sendsTheFourSavedSettingsToTheAgentThatAsks() throws Exception {
        NexposeServerSetting settings = new NexposeServerSetting();
        settings.setUser(m_admin);
        settings.setServerPropService(m_properties);
        Map<String, String> form = Map.of("nexposeSampleSetting", "certificate", "nexposeSampleSetting2", "{\"port\":3780}",
            "nexposeSampleSetting3", "key", "nexposeSampleSetting4", "chain");
        assertEquals("/core/serverSettings.do", settings.saveSettings(PluginHost.request(form), null).getTarget());
        HttpServletRequest view = PluginHost.request(Map.of());
        assertEquals("/nexpose/NexposeSetting.jsp", settings.viewSettings(view, null).getTarget());
        assertEquals(List.of(false, "certificate", "{\"port\":3780}", "key", "chain"), List.of(view.getAttribute("editMode"),
            view.getAttribute("nexposeSampleSetting"), view.getAttribute("nexposeSampleSetting2"), view.getAttribute("nexposeSampleSetting3"),
            view.getAttribute("nexposeSampleSetting4")));

        assertTrue(m_listener.messageNotify(request(PluginHost.AGENT_1)));
        assertEquals(List.of("S_NEXPOS6000_R7EACertificate certificate", "S_NEXPOS6000_R7EAConfig {\"port\":3780}", "S_NEXPOS6000_R7EAKey key",
            "S_NEXPOS6000_R7EAPEM chain"), m_dataChannel.collectAgentMessages(PluginHost.AGENT_1).stream()
                .map(m -> m.getMessageType() + " " + new String(m.getData(), StandardCharsets.UTF_8)).collect(Collectors.toList()));
        assertEquals(List.of(), m_dataChannel.collectAgentMessages(PluginHost.AGENT_2));
    }

    @Test
    void sendsNothingBeforeTheSettingsAreSaved() throws Exception {
        assertTrue(m_listener.messageNotify(request(PluginHost.AGENT_1)));
        assertEquals(List.of(), m_dataChannel.collectAgentMessages(PluginHost.AGENT_1));
    }

    private EPOBaseDataChannelData request(String agentGuid) {
        EPOBaseDataChannelData message = new EPOBaseDataChannelData();
        message.setMessageType(m_listener.getMessageType());
        message.setAgentGUID(agentGuid);
        message.setCorrelationID(1);
        message.setData("agent ready".getBytes(StandardCharsets.UTF_8));
        return message;
    }
}
