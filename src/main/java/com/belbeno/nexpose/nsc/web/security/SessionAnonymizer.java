package com.belbeno.nexpose.nsc.web.security;

import com.belbeno.credential.CryptoModes;
import com.belbeno.credential.FIPSMode;
import com.belbeno.lang.Strings;
import com.belbeno.spring.security.session.ISessionAnonymizer;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Class that implements the ISessionAnonymizer interface to provide anonymized
 * HTTP session identifiers
 */
public class SessionAnonymizer implements ISessionAnonymizer {
    /**
     * Map of session IDs to their anonymized values
     */
    private Map<String, String> m_cache = new HashMap<String, String>();

    /**
     * Default constructor
     */
    public SessionAnonymizer() {
    }

    /**
     * Removes anonymized session ID from the cache
     *
     * @param sessionId The session ID
     */
    public synchronized void remove(String sessionId) {
        m_cache.remove(sessionId);
    }

    /**
     * Return an anonymized session identifier
     *
     * @param sessionId session ID to anonymize
     * @return anonymized session id to use in request
     */
    public synchronized String anonymize(String sessionId) {

        // A session id keeps the same anonymized value until remove is called; that is the only
        // way an entry leaves the cache.
        if (m_cache.containsKey(sessionId)) {
            return m_cache.get(sessionId);
        }

        try {
        	// A fresh 8-byte random salt per session means the result cannot be recomputed from
        	// the id. It can only be looked up in the cache.
        	SecureRandom random = CryptoModes.createSecureRandom(FIPSMode.getCryptoMode());
            byte bytes[] = new byte[8];
            random.nextBytes(bytes);
            MessageDigest md = CryptoModes.getMessageDigest("SHA-256", FIPSMode.getCryptoMode());
            md.reset();
            md.update(bytes);
            // The SHA-256 digest covers the salt followed by the UTF-8 id. Its 32 bytes become 64
            // hex characters.
            byte[] result = md.digest(sessionId.getBytes("UTF-8"));
            StringBuffer hexString = new StringBuffer(8192);
            Strings.toHexString(hexString, result, 0, result.length);
            String hashedString = hexString.toString();
            m_cache.put(sessionId, hashedString);
            return hashedString;

        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // If the algorithm or encoding is unavailable, the raw id is returned and nothing is
            // cached.
            return sessionId;
        }
    }
}
