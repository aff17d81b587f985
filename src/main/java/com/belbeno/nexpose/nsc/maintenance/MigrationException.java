package com.belbeno.nexpose.nsc.maintenance;

/**
 * Represents a problem during a DB migration task
 *
 */
public class MigrationException extends Exception {

    public MigrationException(String message){
        super(message);
    }

    /**
     * ex becomes the cause, and the message is taken from the cause's toString().
     */
    public MigrationException(Exception ex){
        super(ex);
    }

    public MigrationException(String message, Throwable cause) {
        super(message, cause);
    }

}
