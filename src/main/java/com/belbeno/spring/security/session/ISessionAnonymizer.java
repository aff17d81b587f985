package com.belbeno.spring.security.session;

/**
 * Stands for session IDs with values that do not give them away, such as in logs.
 */
public interface ISessionAnonymizer {

    /**
     * @return the stand-in of the session ID, the same for the same ID
     */
    String anonymize(String sessionId);
}
