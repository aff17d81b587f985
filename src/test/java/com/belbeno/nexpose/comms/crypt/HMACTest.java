package com.belbeno.nexpose.comms.crypt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * Engine pairing: console and engine each prove the shared secret by an HMAC keyed with the
 * other's challenge over the secret and the certificate seen on the connection.
 */
class HMACTest {

    private static Certificate certificate(String encoded) {
        return new Certificate("X.509") {
            @Override
            public byte[] getEncoded() {
                return encoded.getBytes(StandardCharsets.US_ASCII);
            }

            @Override
            public void verify(PublicKey key) {
            }

            @Override
            public void verify(PublicKey key, String sigProvider) {
            }

            @Override
            public String toString() {
                return encoded;
            }

            @Override
            public PublicKey getPublicKey() {
                return null;
            }
        };
    }

    private static HMAC hmac(byte[] challenge, String secret, String cert) throws Exception {
        return new HMAC(Mac.getInstance("HmacSHA256"), challenge, secret.getBytes(StandardCharsets.US_ASCII), certificate(cert));
    }

    @Test
    void bothSidesAgreeOnlyWithTheSameSecretAndCertificate() throws Exception {
        byte[] challenge = new byte[HMAC.CHALLENGE_SIZE];
        Arrays.fill(challenge, (byte) 7);
        HMAC console = hmac(challenge, "secret", "engine-cert");
        HMAC engine = hmac(challenge.clone(), "secret", "engine-cert");

        assertTrue(console.matches(engine.getHash()));
        assertFalse(console.matches(hmac(challenge, "other", "engine-cert").getHash()));
        assertFalse(console.matches(hmac(challenge, "secret", "forged-cert").getHash()));
        byte[] otherChallenge = challenge.clone();
        otherChallenge[0] = 8;
        assertFalse(console.matches(hmac(otherChallenge, "secret", "engine-cert").getHash()));

        // keyed with the challenge, over the secret and then the certificate
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(challenge, "HmacSHA256"));
        mac.update("secretengine-cert".getBytes(StandardCharsets.US_ASCII));
        assertArrayEquals(mac.doFinal(), console.getHash());
    }

    @Test
    void refusesMissingParts() {
        assertThrows(NullPointerException.class,
                () -> new HMAC(Mac.getInstance("HmacSHA256"), new byte[1], new byte[1], null));
        assertThrows(NullPointerException.class,
                () -> new HMAC(Mac.getInstance("HmacSHA256"), null, new byte[1], certificate("c")));
    }
}
