package com.belbeno.nexpose.admin;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Class to hold information about a shared secret.
 */
public class SharedSecret {
    /**
     * 16 bytes = 128 bits, held as two big-endian longs (upper and lower) or as 32 hex digits.
     */
    private static final int NUM_KEY_BYTES = 16;
    /**
     * 365 days = 31,536,000 seconds.
     */
    private static final long MAX_TIME_TO_LIVE = TimeUnit.DAYS.toSeconds(365);
    /**
     * Time (ms) when the key will stop being valid.
     */
    private long   m_validUntil;
    /**
     * Once set through setKeyData, this always holds exactly NUM_KEY_BYTES bytes.
     */
    private byte[] m_keyData;
    
    
    /**
     * Obtain this secret's key as a string of dash-separated, uppercase hexadecimal digits.
     * For example, "00FF-01AB-...".
     */
    public String getKeyString() {
        return formatKey(m_keyData);
    }

    /**
     * Obtain the upper 8 bytes of the key data.
     */
    public long getUpperBytes() {
        return getLongFromBytes(0);
    }
    
    /**
     * Obtain the lower 8 bytes of the key data.
     */
    public long getLowerBytes() {
        return getLongFromBytes(8);
    }
    
    /**
     * Obtain all 16 bytes of the key data.
     */
    public byte[] getBytes() {
        // Returns a copy, so callers cannot alter the key.
        return Arrays.copyOf(m_keyData, NUM_KEY_BYTES);
    }

    /**
     * Obtain the time to live in seconds. If the expiration time has passed, 0 is returned.
     */
    public long getTimeToLiveInSeconds() {
        long now = System.currentTimeMillis();
        // Whole seconds only, truncated: 1,999 ms left gives 1. A validUntil of 0, as set by
        // withNoTimeToLive, also gives 0 here.
        long timeToLiveMs = (now <= m_validUntil) ? m_validUntil - now : 0;
        return timeToLiveMs / 1000;
    }
    
    /**
     * Obtain the expiration time in milliseconds since the Unix epoch.
     */
    public long getExpirationTimeInMilliseconds() {
        return m_validUntil;
    }
    
    @Override
    public int hashCode() {
        // Hash and equality use only the key bytes. Two secrets with the same key but different
        // expiration times are equal.
        return Arrays.hashCode(m_keyData);
    }

    @Override
    public boolean equals(Object obj) {
        // Check for same type
        if (!(obj instanceof SharedSecret)) {
            return false;
        }
        // Check for same reference
        if (obj == this) {
            return true;
        }
        
        return Arrays.equals(m_keyData, ((SharedSecret) obj).m_keyData);
    }
    
    @Override
    public String toString() {
        return this.getKeyString() + ':' + this.getExpirationTimeInMilliseconds();
    }
    
    /**
     * Private so that instances come only from Builder.
     */
    private SharedSecret() {
        // Empty private constructor
    }
    
    byte[] generateKey() {
        SecureRandom rng = new SecureRandom();
        byte[] keyData = new byte[NUM_KEY_BYTES];
        rng.nextBytes(keyData);
        return keyData;
    }
    
    /**
     * Given valid key data, returns a String representation of the key. For example, 
     * "00FF-AB12-12AB-AE69-3324-1018-EF91-EE10".
     */
    String formatKey(byte[] keyData) {
        if (NUM_KEY_BYTES != keyData.length) {
            throw new IllegalArgumentException("Can only format a valid key with "
                    + NUM_KEY_BYTES + " bytes, but got: " + keyData.length);
        }
        
        StringBuilder keyString = new StringBuilder();
        for (int i = 0; i < keyData.length; i++) {
            // Puts a dash before every even index except 0. This gives 8 groups of 4 hex digits,
            // 39 characters in all.
            if (i > 0) {
                if (i % 2 == 0) {
                    keyString.append('-');
                }
            }
            
            // The format specifier %02X prints out a byte as a two-digit, left-zero padded,
            // uppercase hexadecimal digit
            byte b = keyData[i];
            // The byte is signed, but %02X on a Byte still prints two digits: (byte) -1 gives
            // "FF".
            keyString.append(String.format("%02X", b));
        }
        
        return keyString.toString();
    }

    /**
     * Obtain a 64bit long, interpreted in big-endian notation, from the
     * key data. For example, getLongFromBytes(0) will return the most significant 8 bytes 
     * of m_keyData. getLongFromBytes(8) will return the least significant 8 bytes.
     */
    private long getLongFromBytes(int start) {
        // Only a start from 0 to 8 keeps all eight bytes inside the key.
        if (start + 8 > NUM_KEY_BYTES) {
            throw new IllegalArgumentException("Invalid start: " + start);
        }
        
        long hi = 0;
        for (int i = start; i < start + 8; i++) {
            hi <<= 8;
            // Masking with 0xFFL stops sign extension. Without it, a byte of 0x80 would set every
            // higher bit of the result.
            hi |= m_keyData[i] & 0xFFL;
        }
        
        return hi;
    }
    
    /**
     * Initialize part of m_keyData.
     * @param value A 64bit long, interpreted in big-endian notation.
     * @param start Where in m_keyData to initialize.
     */
    private void initKeyData(long value, int start) {
        // Fills from the last byte backwards, so the lowest byte of value lands at start + 7. For
        // example, 0x0102 at start 0 gives bytes 6 and 7 = 01 and 02, and the rest 00.
        for (int i = start + 7; i >= start; i--) {
            m_keyData[i] = (byte) (value & 0xFF);
            value >>= 8;
        }
    }
    
    private void setValidUntil(long timeMs) {
        m_validUntil = timeMs;
    }

    private void setKeyData(long upperBytes, long lowerBytes) {
        // Ensure there are 16 bytes of data
        m_keyData = new byte[NUM_KEY_BYTES];
        initKeyData(upperBytes, 0);
        initKeyData(lowerBytes, 8);
    }
    
    private void setKeyData(byte[] keyData) {
        if (keyData.length != NUM_KEY_BYTES) {
            throw new IllegalArgumentException("Expected " + NUM_KEY_BYTES + " bytes but got " + keyData.length);
        }
        
        // The array is kept without copying. Both builder paths pass a newly made array.
        m_keyData = keyData;
    }
    
    public static class Builder {
        /**
         * Every with* call changes this one instance, and build returns it. Calls made after build
         * also change a secret already returned.
         */
        private final SharedSecret m_sharedSecret = new SharedSecret();
        private boolean m_isKeyDataSet;
        private boolean m_isTimeoutSet;
        
        public Builder() {
            m_isKeyDataSet = false;
            m_isTimeoutSet = false;
        }
        
        public Builder withKeyData(long upperBytes, long lowerBytes) {
            m_sharedSecret.setKeyData(upperBytes, lowerBytes);
            m_isKeyDataSet = true;
            return this;
        }
        
        public Builder withKeyData(String key) {
            // Use 16 bytes --> that's a 32-digit hex string. 2 digits for 1 byte.
            byte[] keyData = new byte[NUM_KEY_BYTES];
            
            // Strip out dashes
            key = key.replaceAll("-", "").toLowerCase();
            
            // After the dashes are stripped, exactly 32 hex digits must remain.
            if (key.length() != 2 * NUM_KEY_BYTES) {
                throw new IllegalArgumentException("Key string must have exactly 16 bytes");
            }
            
            for (int i = 0; i < NUM_KEY_BYTES; i++) {
                String byteString = key.substring(2 * i, 2 * i + 2);
                // Throws NumberFormatException for a pair that is not hex.
                int decimal = Integer.parseInt(byteString, 16);
                // Make sure decimal only represents a byte
                keyData[i] = (byte) (decimal & 0xFF);
            }

            m_sharedSecret.setKeyData(keyData);
            m_isKeyDataSet = true;
            return this;
        }
        
        public Builder withRandomKeyData() {
            byte[] keyData = m_sharedSecret.generateKey();
            m_sharedSecret.setKeyData(keyData);
            m_isKeyDataSet = true;
            return this;
        }
        
        /** 
         * Set how many seconds the shared secret will be valid for. Once timeToLiveSeconds seconds
         * have elapsed, the shared secret will no longer be valid. Resolution is to the second.
         * 
         * To indicate that the key will be valid forever, use the method withNoTimeToLive().
         * 
         * To specify when exactly the key will expire, use the method withExpirationTime().
         */
        public Builder withTimeToLiveInSeconds(long timeToLiveSeconds) {
            if (timeToLiveSeconds < 0) {
                throw new IllegalArgumentException("Time-to-live must be non-negative");
            } else if (timeToLiveSeconds > MAX_TIME_TO_LIVE) {
                throw new IllegalArgumentException("Invalid time-to-live; maximum is " + MAX_TIME_TO_LIVE);
            }
            
            long currentTimeMs = System.currentTimeMillis();
            // At most 31,536,000 × 1,000 ms is added, well within long range.
            m_sharedSecret.setValidUntil(currentTimeMs + timeToLiveSeconds * 1_000);
            m_isTimeoutSet = true;
            return this;
        }
        
        /**
         * Specify that this shared secret is valid forever.
         */
        public Builder withNoTimeToLive() {
            // 0 means the secret never expires.
            m_sharedSecret.setValidUntil(0);
            m_isTimeoutSet = true;
            return this;
        }
        
        /** 
         * Explicitly set the time (ms) when the shared secret will be no longer be valid.
         *  
         * To indicate that the key will be valid forever, use the method withNoTimeToLive().
         * 
         * To specify that a key will be valid for a certain number of seconds, use the method
         * withTimeToLiveInSeconds().
         */
        public Builder withExpirationTime(long validUntilEpochTimeMs) {
            // 0 is accepted and has the same meaning as withNoTimeToLive.
            if (validUntilEpochTimeMs < 0) {
                throw new IllegalArgumentException("Expiration time must be non-negative");
            }
            
            m_sharedSecret.setValidUntil(validUntilEpochTimeMs);
            m_isTimeoutSet = true;
            return this;
        }
        
        /**
         * Both the key and the expiration must be set first. A missing one throws
         * IllegalArgumentException.
         */
        public SharedSecret build() {
            if (!m_isKeyDataSet) {
                throw new IllegalArgumentException("You must specify the key data");
            }
            if (!m_isTimeoutSet) {
                throw new IllegalArgumentException("You must specify the time-to-live");
            }
            return m_sharedSecret;
        }
    }
}
