package com.belbeno.nexpose.credentials.restriction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.net.IPAddress;
import com.belbeno.nexpose.credentials.repo.RestrictionMarshallingException;
import com.belbeno.nexpose.credentials.restriction.IRestriction.DataType;

import org.junit.jupiter.api.Test;

/**
 * A credential's restriction: stored as JSON through its type's marshaller, read back, and
 * matched against the port and address that a scan is about to use.
 */
class RestrictionMarshallingTest {

    @SuppressWarnings("unchecked")
    private static IRestriction roundTrip(IRestriction restriction) throws RestrictionMarshallingException {
        IRestrictionMarshaller<IRestriction> marshaller =
                (IRestrictionMarshaller<IRestriction>) restriction.getType().getMarshaller();
        String json = marshaller.marshall(restriction);
        String typeName = net.sf.json.JSONObject.fromObject(json).getString(IRestrictionMarshaller.TYPE);
        return RestrictionType.fromTypeName(typeName).getMarshaller().unmarshall(json);
    }

    @Test
    void storedRestrictionReadsBackAndMatchesPortAndAddress() throws Exception {
        BooleanAndRestriction stored = new BooleanAndRestriction(
                new PortRangeRestriction(445, 139),
                new IPAddressRangeRestriction("10.0.0.0/24"),
                new WildcardAddressRestriction("10.0.*.1?"));

        BooleanAndRestriction loaded = (BooleanAndRestriction) roundTrip(stored);

        assertEquals(stored, loaded);
        assertEquals(3, loaded.getRestrictions().size());
        // the address children must all match
        BooleanAndRestriction addresses = new BooleanAndRestriction(
                new IPAddressRangeRestriction("10.0.0.0/24"), new WildcardAddressRestriction("10.0.*.1?"));
        assertTrue(addresses.matches(new IPAddress("10.0.0.15"), DataType.ADDRESS));
        assertFalse(addresses.matches(new IPAddress("10.0.0.7"), DataType.ADDRESS));
        assertFalse(addresses.matches(new IPAddress("10.0.1.15"), DataType.ADDRESS));
    }

    @Test
    void singleAddressAndReversedPortsSurviveStorage() throws Exception {
        IPAddressRangeRestriction single = new IPAddressRangeRestriction("192.168.1.5");
        IRestriction loadedSingle = roundTrip(single);
        assertEquals(single, loadedSingle);
        assertTrue(loadedSingle.matches(new IPAddress("192.168.1.5"), DataType.ADDRESS));
        assertFalse(loadedSingle.matches(new IPAddress("192.168.1.6"), DataType.ADDRESS));

        PortRangeRestriction ports = (PortRangeRestriction) roundTrip(new PortRangeRestriction(8080, 80));
        assertEquals(80, ports.getStartPort());
        assertEquals(8080, ports.getEndPort());
        assertTrue(ports.matches(80, DataType.PORT));
        assertTrue(ports.matches(8080, DataType.PORT));
        assertFalse(ports.matches(8081, DataType.PORT));
        assertFalse(ports.matches(80, DataType.ADDRESS));
    }

    @Test
    void refusesOutOfBoundPortsAndReadsTypeNamesInAnyCase() {
        assertThrows(IllegalArgumentException.class, () -> new PortRangeRestriction(0, 80));
        assertThrows(IllegalArgumentException.class, () -> new PortRangeRestriction(80, 65536));
        assertEquals(RestrictionType.PORT_RANGE, RestrictionType.fromTypeName("port_range"));
    }

    @Test
    void wildcardMatchesOnlyItsPattern() {
        WildcardAddressRestriction wildcard = new WildcardAddressRestriction("172.16.?.1*");
        assertTrue(wildcard.hasPattern());
        assertFalse(new WildcardAddressRestriction("172.16.0.1").hasPattern());
        assertTrue(wildcard.matches(ipOf("172.16.4.10"), DataType.ADDRESS));
        assertFalse(wildcard.matches(ipOf("172.16.40.10"), DataType.ADDRESS));
        assertFalse(wildcard.matches(ipOf("172.16.4.20"), DataType.ADDRESS));
    }

    private static IPAddress ipOf(String text) {
        try {
            return new IPAddress(text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
