package com.belbeno.nexpose.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Engine pairing secrets: a console makes a random key with a time to live, shows it as dashed
 * hex, stores it as two longs and checks a typed-in key against it.
 */
class SharedSecretTest {

    @Test
    void typedKeyMatchesTheStoredOne() {
        SharedSecret issued = new SharedSecret.Builder().withRandomKeyData().withTimeToLiveInSeconds(3600).build();
        String shown = issued.getKeyString();
        assertTrue(shown.matches("[0-9A-F]{4}(-[0-9A-F]{4}){7}"), shown);
        long ttl = issued.getTimeToLiveInSeconds();
        assertTrue(ttl > 3590 && ttl <= 3600, Long.toString(ttl));

        // the repository keeps the two halves and the expiry, the user types the key in any case
        SharedSecret stored = new SharedSecret.Builder()
                .withKeyData(issued.getUpperBytes(), issued.getLowerBytes())
                .withExpirationTime(issued.getExpirationTimeInMilliseconds()).build();
        SharedSecret typed = new SharedSecret.Builder().withKeyData(shown.toLowerCase()).withNoTimeToLive().build();
        assertEquals(stored, issued);
        assertEquals(stored, typed);
        assertEquals(shown, stored.getKeyString());
    }

    @Test
    void keyBytesKeepTheirOrderAndHighBits() {
        SharedSecret secret = new SharedSecret.Builder()
                .withKeyData("8001-0203-0405-06FF-0000-0000-0000-0102").withNoTimeToLive().build();
        assertEquals(0x80010203040506FFL, secret.getUpperBytes());
        assertEquals(0x0102L, secret.getLowerBytes());
        assertEquals((byte) 0x80, secret.getBytes()[0]);
        assertEquals(0, secret.getTimeToLiveInSeconds());
        assertNotEquals(secret, new SharedSecret.Builder().withKeyData(0x80010203040506FFL, 0x0103L).withNoTimeToLive().build());
    }

    @Test
    void refusesShortKeysAndBadLifetimes() {
        assertThrows(IllegalArgumentException.class, () -> new SharedSecret.Builder().withKeyData("0102-0304"));
        assertThrows(NumberFormatException.class, () -> new SharedSecret.Builder().withKeyData("ZZ01-0203-0405-0607-0809-0A0B-0C0D-0E0F"));
        assertThrows(IllegalArgumentException.class, () -> new SharedSecret.Builder().withTimeToLiveInSeconds(-1));
        assertThrows(IllegalArgumentException.class, () -> new SharedSecret.Builder().withTimeToLiveInSeconds(366L * 24 * 3600));
        assertThrows(IllegalArgumentException.class, () -> new SharedSecret.Builder().withExpirationTime(-5));
        assertThrows(IllegalArgumentException.class, () -> new SharedSecret.Builder().withRandomKeyData().build());
        assertThrows(IllegalArgumentException.class, () -> new SharedSecret.Builder().withNoTimeToLive().build());
    }
}
