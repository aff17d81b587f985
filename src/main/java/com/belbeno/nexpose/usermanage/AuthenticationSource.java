package com.belbeno.nexpose.usermanage;

/**
 * <p>
 * An authentication source specifies which authentication mechanism Nexpose is to use in order to have a user
 * verified.
 *
 */
public class AuthenticationSource extends BaseAuthenticator {
    public final static int AUTHSOURCE_ID_UNDEFINED = -1;

    /**
     * This leaves the ID at 0 and the type and name null, which isExternalAuthenticator reports as
     * external.
     */
    public AuthenticationSource() {
    }

    /**
     * Sources built without an ID carry AUTHSOURCE_ID_UNDEFINED (-1).
     */
    public AuthenticationSource(final String authType, final String authName) {
        super(AUTHSOURCE_ID_UNDEFINED, authType, authName);
    }

    public AuthenticationSource(final int authSourceID, final String authType, final String authName) {
        super(authSourceID, authType, authName);
    }
}
