/*
 * Enumerates the SNMPv3 privacy types accepted in requests. Jackson writes each constant as its
 * lower-cased name and reads it back through fromString, which ignores case and returns null for
 * null or unknown text.
 */
package com.belbeno.nexpose.nsc.api.credentials;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.belbeno.contracts.Contracts;

import java.util.Locale;

public enum PrivacyTypeResource {
    NOPRIV("nopriv"),
    DES("des"),
    AES128("aes128"),
    AES192("aes192"),
    AES192WITH3DESKEYEXTENSION("aes192with3deskeyextension"),
    AES256("aes256"),
    AES265WITH3DESKEYEXTENSION("aes265with3deskeyextension");

    private String m_privacyType;

    public String getType() {
        return m_privacyType;
    }

    @JsonValue
    public String getName() {
        // Locale.US keeps lower-casing independent of the server locale; each constant's
        // constructor string equals this result.
        return name().toLowerCase(Locale.US);
    }

    @JsonCreator
    public static PrivacyTypeResource fromString(String privacyType) {
        if (privacyType != null) {
            for (PrivacyTypeResource type : PrivacyTypeResource.values()) {
                // Example: "AES128", "aes128" and "Aes128" all match AES128, while "aes-128"
                // matches nothing and ends in null.
                if (type.getName().equalsIgnoreCase(privacyType)) {
                    return type;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return getName();
    }

    PrivacyTypeResource(String type) {
        m_privacyType = Contracts.nonNullValue(type, "privacy type");
    }
}
