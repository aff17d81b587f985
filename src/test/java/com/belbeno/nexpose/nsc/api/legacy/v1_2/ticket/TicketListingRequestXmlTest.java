package com.belbeno.nexpose.nsc.api.legacy.v1_2.ticket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nexpose.datastore.filter.FilterAttributeConditionFactory;
import com.belbeno.nexpose.datastore.filter.FilterAttributeCriteria;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Api12ContextManager;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The 1.2 API's ticket listing request read from its XML, its filters turned into the conditions
 * that select tickets, the ticket state codes that the answers carry, and the answer itself.
 */
class TicketListingRequestXmlTest {

    private static final String SESSION = "0123456789ABCDEF0123456789abcdef01234567";

    private static TicketListingRequest read(String xml) throws Exception {
        return (TicketListingRequest) JAXBContext.newInstance(TicketListingRequest.class).createUnmarshaller().unmarshal(new StringReader(xml));
    }

    @Test
    void readsFiltersAndSelectsTicketsWithThem() throws Exception {
        TicketListingRequest request = read("<TicketListingRequest session-id=\"" + SESSION + "\" sync-id=\"7\">"
                + "<Filter type=\"state\" value=\"O\"/><Filter type=\"created-on-or-after\" value=\"1000\"/>"
                + "<Filter type=\"device-id\" value=\"42\"/></TicketListingRequest>");
        assertEquals(SESSION, request.getSessionID());
        assertEquals("7", request.getSyncID());
        assertEquals(3, request.getFilters().size());

        FilterAttributeCriteria criteria = new FilterAttributeCriteria();
        for (Filter filter : request.getFilters()) {
            FilterType type = filter.getType();
            criteria.addCondition(FilterAttributeConditionFactory.createFilterAttributeCondition(
                    type.getName(), filter.getValue(), type.getFilterConditionType(), type.getMatchType()));
        }
        assertTrue(criteria.match("state", "O"));
        assertFalse(criteria.match("state", "C"));
        assertTrue(criteria.match("created-on-or-after", 1000L));
        assertFalse(criteria.match("created-on-or-after", 999L));
        assertTrue(criteria.match("device-id", 42L));
        assertEquals(FilterType.CREATED_BEFORE, FilterType.getFilterType("created-before"));
        assertNull(FilterType.getFilterType("Created-Before"));
    }

    @Test
    void refusesBadSessionIDsAndEmptyFilters() {
        // the setters refuse them while the body is read; the API answers with a Failure
        assertThrows(IllegalArgumentException.class, () -> read("<TicketListingRequest session-id=\"not-hex\"/>"));
        assertThrows(IllegalArgumentException.class, () -> read("<TicketListingRequest session-id=\"" + SESSION.substring(1) + "Z\"/>"));
        assertThrows(IllegalArgumentException.class, () -> read("<TicketListingRequest session-id=\"" + SESSION + "\">"
                + "<Filter type=\"name\" value=\"\"/></TicketListingRequest>"));
    }

    @Test
    void readsTicketStateCodes() {
        assertEquals(TicketState.TICKET_CLOSED, TicketState.getTicketState(" C "));
        assertEquals(TicketState.TICKET_UNKNOWN, TicketState.getTicketState("q"));
        assertThrows(IllegalArgumentException.class, () -> TicketState.getTicketState(""));
    }

    @Test
    void writesAListingThatTheShippedSchemaTakes() throws Exception {
        StringWriter xml = new StringWriter();
        Api12ContextManager.getJAXBContext().createMarshaller().marshal(new TicketListingResponse("3", List.of(
                new TicketSummary(1, "Patch SSH", "nxadmin", TicketPriority.HIGH, TicketState.TICKET_OPENED, 7, "nxadmin", new Date(1000)),
                new TicketSummary(2, "Close telnet", "none", TicketPriority.LOW, TicketState.TICKET_ASSIGNED, 8, "jdoe", new Date(2000)))), xml);
        SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new File("install/nsc/resources/api/v12/xsd/AllSchemas.xsd"))
                .newValidator().validate(new StreamSource(new StringReader(xml.toString())));
        // a client of the same classes reads the tickets' IDs back
        Node second = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml.toString())))
                .getElementsByTagName("TicketSummary").item(1);
        assertEquals(2, Api12ContextManager.getJAXBContext().createUnmarshaller().unmarshal(second, TicketSummary.class).getValue().getID());
    }
}
