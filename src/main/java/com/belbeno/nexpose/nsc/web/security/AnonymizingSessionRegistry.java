package com.belbeno.nexpose.nsc.web.security;

import com.belbeno.nex.container.tomcat.session.TomcatSessionRegistry;

/**
 * Remove session from session anonymizer when it is removed from session registy
 */
public class AnonymizingSessionRegistry extends TomcatSessionRegistry {

    /**
     * Create a registry
     *
     * @param sessionAnonymizer The anonymizer
     */
    public AnonymizingSessionRegistry(final SessionAnonymizer sessionAnonymizer) {
        super(sessionAnonymizer);
    }

    /**
    * Remove session info for the given session id from the registry and the anonymizer
    *
    * @param sessionId The session id
    */
    @Override
    public void removeSessionInformation(String sessionId) {
        // The cast relies on the constructor only accepting a SessionAnonymizer. The registry
        // entry is dropped first, then the cached anonymized id for the same session.
        super.removeSessionInformation(sessionId);
        ((SessionAnonymizer)m_sessionAnonymizer).remove(sessionId);
    }
}
