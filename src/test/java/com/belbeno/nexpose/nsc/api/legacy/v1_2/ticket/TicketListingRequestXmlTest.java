package com.belbeno.nexpose.nsc.api.legacy.v1_2.ticket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nexpose.datastore.filter.FilterAttributeConditionFactory;
import com.belbeno.nexpose.datastore.filter.FilterAttributeCriteria;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.junit.jupiter.api.Test;

/**
 * The 1.2 API's ticket listing request read from its XML, its filters turned into the conditions
 * that select tickets, and the ticket state codes that the answers carry.
 */
class TicketListingRequestXmlTest {

    private static final String SESSION = "0123456789ABCDEF0123456789abcdef01234567";

    private static TicketListingRequest read(String xml) throws Exception {
        Unmarshaller unmarshaller = JAXBContext.newInstance(TicketListingRequest.class).createUnmarshaller();
        return (TicketListingRequest) unmarshaller.unmarshal(new StringReader(xml));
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
}
