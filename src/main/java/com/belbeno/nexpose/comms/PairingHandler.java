/*
 * Runs the engine side of the shared-secret pairing handshake on a connection opened by the
 * console. handleInitialRequest reads a leading int: if it equals the challenge version,
 * doChallengeResponse answers the console's 128-byte challenge with an HMAC over that challenge
 * and this engine's certificate, then sends its own 128-byte random challenge and checks the
 * console's HMAC over it. Any other leading int is reported as already paired. The outcome,
 * together with the leading int, goes to the result handler before it is returned.
 */
package com.belbeno.nexpose.comms;

import com.belbeno.credential.CryptoModes;
import com.belbeno.credential.FIPSMode;
import com.belbeno.io.IOTools;
import com.belbeno.log.LoggerConstants;
import com.belbeno.net.IConnectSocket;
import com.belbeno.net.NetException;
import com.belbeno.nexpose.admin.SharedSecret;
import com.belbeno.nexpose.comms.crypt.HMAC;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.crypto.Mac;

public class PairingHandler implements IClientConnectionInitiationHandler {

    private final IConnectSocket m_conn;
    private final DataInputStream m_in;
    private final DataOutputStream m_out;
    private final String m_sharedSecret;
    private final X509Certificate m_nseCert;

    /**
     * The streams are created once here, so every step of the handshake reads and writes through
     * the same stream objects.
     */
    public PairingHandler(IConnectSocket conn, String sharedSecret, X509Certificate nseCert) throws NetException, IOException {
        m_in  = new DataInputStream(conn.getInputStream());
        m_out = new DataOutputStream(conn.getOutputStream());

        m_conn = conn;
        m_sharedSecret = sharedSecret;
        m_nseCert = nseCert;
    }

    @Override
    public ClientPairingStatus handleInitialRequest(IPairingResultHandler pairingResultHandler) throws IOException, IllegalArgumentException {
        // The leading int doubles as the request version: -1 starts the challenge, and the same
        // value is passed unchanged to the result handler.
        int status = m_in.readInt();
        ClientPairingStatus pairingstatus;
        if (status == ClientConnectionProvider.NSC_CHALLENGE_VERSION) {
            // Perform HMAC challenge
            try {
                pairingstatus = this.doChallengeResponse();
            } catch (Throwable t) {
                LoggerConstants.DEFAULT_LOGGER.error("Error occurred when handling challenge from console {}.", m_conn.getAddress(), t);
                pairingstatus = ClientPairingStatus.PAIRING_FAILED;
            }
        } else {
            pairingstatus = ClientPairingStatus.ALREADY_PAIRED;
        }
        pairingResultHandler.handlePairingResult(pairingstatus, status);
        return pairingstatus;
    }

    protected ClientPairingStatus doChallengeResponse() throws Throwable {
        LoggerConstants.DEFAULT_LOGGER.trace("in challengeResponse");
        Mac mac;
        byte[] bytes = new byte[128];

        // Reads exactly 128 bytes, the challenge length the console writes after its version int.
        IOTools.readFully(m_in, bytes);
        LoggerConstants.DEFAULT_LOGGER.debug("Engine has received pairing challenge from console {}.", m_conn.getAddress());

        // Figure out the crypto mode to use
        CryptoModes.Mode cryptoMode = FIPSMode.getCryptoMode();

        // Create a crypto context
        mac = CryptoModes.getMac("HmacSHA256", cryptoMode);

        // A null secret stops the exchange before anything is written back to the console.
        if(null == m_sharedSecret) {
            throw new IOException("No shared secret for console " + m_conn.getAddress() + ".");
        }

        SharedSecret sharedSecret = new SharedSecret.Builder()
                .withKeyData(m_sharedSecret)
                .withNoTimeToLive()
                .build();

        // Binds the reply to this engine's own certificate, which the console checks against the
        // remote certificate it sees.
        HMAC hmac =
                new HMAC(
                        mac,
                        bytes,
                        sharedSecret.getBytes(),
                        m_nseCert
                );

        LoggerConstants.DEFAULT_LOGGER.debug("Engine sending pairing challenge response to console {}.", m_conn.getAddress());
        // The order must match what the console reads: the version int, the HMAC bytes, then 128
        // challenge bytes, all sent by the single flush below.
        m_out.writeInt(ClientConnectionProvider.NSC_CHALLENGE_VERSION);
        m_out.write(hmac.getHash(), 0, hmac.getHash().length);

        // Now the second challenge.
        byte[] secondChallenge = new byte[128];
        CryptoModes.createSecureRandom(cryptoMode).nextBytes(secondChallenge);
        LoggerConstants.DEFAULT_LOGGER.debug("Sending pairing challenge response to console {}.", m_conn.getAddress());
        m_out.write(secondChallenge, 0, secondChallenge.length);
        m_out.flush();

        // The console prefixes its answer with the same version int; any other value aborts as a
        // failure.
        int resp = m_in.readInt();
        if(ClientConnectionProvider.NSC_CHALLENGE_VERSION != resp) {
            throw new IOException("Unexpected NSC response: " + resp);
        } // if

        Mac responseMac = CryptoModes.getMac("HmacSHA256", cryptoMode);
        // Uses the console's certificate as seen on this connection.
        HMAC responseHmac = new HMAC(
                responseMac,
                secondChallenge,
                sharedSecret.getBytes(),
                m_conn.getRemoteCertificate());

        // The buffer is sized from the locally computed hash, so exactly that many reply bytes are
        // read.
        byte[] expectedResponse = new byte[responseHmac.getHash().length];
        // Get the response from the stream
        IOTools.readFully(m_in, expectedResponse);
        LoggerConstants.DEFAULT_LOGGER.debug("Expected pairing challenge response from console {}.", m_conn.getAddress());

        // If the response matches, the console is paired.
        if (responseHmac.matches(expectedResponse)) {
            LoggerConstants.DEFAULT_LOGGER.debug("Console at {} provided correct pairing challenge response.", m_conn.getAddress());
            return ClientPairingStatus.PAIRING_SUCCESS;
        }

        // A mismatch returns PAIRING_FAILED rather than throwing, so the caller receives it
        // through the result handler.
        LoggerConstants.DEFAULT_LOGGER.error("Disabling console at {} due to incorrect pairing response.", m_conn.getAddress());
        return ClientPairingStatus.PAIRING_FAILED;
    }
}
