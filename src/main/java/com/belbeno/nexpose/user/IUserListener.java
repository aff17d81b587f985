package com.belbeno.nexpose.user;

/**
 * Defines the event listener for the user management service.
 *
 */
public abstract interface IUserListener {

    /**
     * Invoked with the ID of a user that has been removed.
     */
    public abstract void userRemoved( String userId );
}
