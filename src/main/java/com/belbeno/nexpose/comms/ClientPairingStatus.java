package com.belbeno.nexpose.comms;

/**
 * The status of a client pairing
 */
public enum ClientPairingStatus {
    /**
     * The client is successfully paired.
     */
    PAIRING_SUCCESS,

    /**
     * The pairing for the console failed
     */
    PAIRING_FAILED,

    /**
     * The client is already paired to a console.
     */
    ALREADY_PAIRED
} // enum ClientPairingStatus
