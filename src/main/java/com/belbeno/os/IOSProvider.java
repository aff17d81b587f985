package com.belbeno.os;

/**
 * The operations of one kind of operating system.
 */
public interface IOSProvider
{
    /**
     * Returns the name of the user that runs this process.
     */
    String getCurrentUserName();
}
