package com.belbeno.nexpose.comms;

import java.io.IOException;

/**
 * An interface for code which needs to provide a result from an initial pairing request.
 */
public interface IPairingResultHandler {
    /**
     * requestVersion is the first int sent by the console, -1 when it opened a pairing challenge.
     */
    void handlePairingResult(ClientPairingStatus status, int requestVersion) throws IOException, IllegalArgumentException;
}
