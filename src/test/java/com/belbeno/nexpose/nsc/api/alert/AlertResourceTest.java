package com.belbeno.nexpose.nsc.api.alert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nexpose.alert.IAlertSettings;
import com.belbeno.nexpose.alert.IScanAlertFilter;
import com.belbeno.nexpose.alert.SMTPAlertSettings;
import com.belbeno.nexpose.nsc.json.mappers.APIObjectMapperFactory;
import com.belbeno.spring.mvc.request.RequestContextServerHttpRequestProvider;
import com.belbeno.spring.rest.json.JacksonRESTIntrospector;
import com.belbeno.validation.ValidationException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.StaticMessageSource;

/**
 * A site's alerts put through the API: read by the API's object mapper, checked and built into the
 * settings that the site keeps, and shown back as the alert listing shows them.
 */
class AlertResourceTest
{
  private final ObjectMapper m_mapper = new APIObjectMapperFactory(new StaticMessageSource(),
      new RequestContextServerHttpRequestProvider(), null, new JacksonRESTIntrospector(), null).newInstance();

  @Test
  void assemblesAPostedSMTPAlertAndShowsItsServerAndFiltersBack() throws Exception
  {
    List<AlertResource> posted = m_mapper.readValue("[{\"notification\": \"SMTP\", \"name\": \"ops mail\", "
        + "\"enabled\": true, \"maxAlerts\": 5, \"server\": \"mail.example.com:2525\", "
        + "\"sender\": \"console@example.com\", \"recipients\": [\"ops@example.com\"], "
        + "\"scanFilter\": {\"start\": true, \"fail\": true}, "
        + "\"vulnFilter\": {\"severity\": 8, \"potential\": true}}]", new TypeReference<List<AlertResource>>() { });

    IAlertSettings alert = posted.get(0).validate().assemble();
    SMTPAlertSettings smtp = assertInstanceOf(SMTPAlertSettings.class, alert);
    assertEquals("ops mail", smtp.getName());
    assertEquals(2525, smtp.getServer().getPort());
    assertEquals("console@example.com", smtp.getSender());
    assertEquals("ops@example.com", smtp.getRecipients().next());
    // scan start, scan failure and potential vulnerabilities (0x4000000)
    assertEquals(IScanAlertFilter.SCAN_START | IScanAlertFilter.SCAN_FAIL | 0x4000000, smtp.getFilter().getTypeMask());
    assertEquals(5, smtp.getFilter().getMaxAlerts());

    JsonNode shown = m_mapper.valueToTree(new SMTPAlertResource(alert, alert.getFilter()));
    assertEquals("SMTP", shown.get("notification").asText());
    assertEquals("mail.example.com", shown.get("server").asText());
    assertTrue(shown.get("scanFilter").get("fail").asBoolean());
    assertFalse(shown.get("scanFilter").get("stop").asBoolean());
    assertEquals(8, shown.get("vulnFilter").get("severity").asInt());
  }

  @Test
  void refusesAnAlertWhoseServerIsNoAddress() throws Exception
  {
    List<AlertResource> posted = m_mapper.readValue("[{\"notification\": \"SMTP\", \"name\": \"ops mail\", "
        + "\"recipients\": [\"ops@example.com\"], \"scanFilter\": {\"fail\": true}, \"vulnFilter\": {\"severity\": 8}}, "
        + "{\"notification\": \"Syslog\", \"name\": \"ops log\", \"server\": \"syslog.example.com:port\", "
        + "\"scanFilter\": {\"fail\": true}, \"vulnFilter\": {\"severity\": 8}}]", new TypeReference<List<AlertResource>>() { });

    for (AlertResource alert : posted) {
      assertThrows(IllegalArgumentException.class, () -> alert.validate().assemble());
    }
  }

  @Test
  void refusesAnAlertWithoutItsFilters() throws Exception
  {
    List<AlertResource> posted = m_mapper.readValue("[{\"notification\": \"SNMP\", \"name\": \"ops trap\", "
        + "\"community\": \"public\", \"server\": \"trap.example.com\", \"scanFilter\": {\"fail\": true}}, "
        + "{\"notification\": \"SNMP\", \"name\": \"ops trap\", \"community\": \"public\", "
        + "\"server\": \"trap.example.com\", \"vulnFilter\": {\"severity\": 8}}, "
        + "{\"notification\": \"Syslog\", \"name\": \"ops log\", \"server\": \"syslog.example.com\", \"scanFilter\": {}}, "
        + "{\"notification\": \"SMTP\", \"name\": \"ops mail\", \"server\": \"mail.example.com\", "
        + "\"recipients\": [\"ops@example.com\"], \"vulnFilter\": {\"severity\": 8}}]", new TypeReference<List<AlertResource>>() { });

    for (AlertResource alert : posted) {
      assertThrows(ValidationException.class, alert::validate);
    }
  }
}
