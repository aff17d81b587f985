package com.belbeno.nexpose.comms;

/**
 * Handles the initial request received on a connection from the console, pairing if the console requests it.
 */
public interface IClientConnectionInitiationHandler {
    /**
     * The status is reported through the given handler as well as returned.
     */
    ClientPairingStatus handleInitialRequest(IPairingResultHandler pairingResultHandler) throws Throwable;
} // interface IClientConnectionInitiationHandler
