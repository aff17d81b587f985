package com.belbeno.net.snmp;

import com.belbeno.auth.CredentialsTypeEnum;
import com.belbeno.auth.ICredentials;

/**
 * The credentials of an SNMPv3 user: the user, its authentication password and protocol, and its
 * privacy passphrase and protocol.
 */
public class SNMPv3UserCredentials implements ICredentials {

    private static final long serialVersionUID = 1L;

    private final String m_userId;
    private final String m_password;
    private final String m_privacyPassphrase;
    private final SNMPv3AuthenticationType m_authenticationProtocol;
    private final SNMPv3PrivacyType m_privacyProtocol;

    public SNMPv3UserCredentials(String userId, String password, String privacyPassphrase, SNMPv3AuthenticationType authenticationProtocol,
                                 SNMPv3PrivacyType privacyProtocol) {
        m_userId = userId;
        m_password = password;
        m_privacyPassphrase = privacyPassphrase;
        m_authenticationProtocol = authenticationProtocol;
        m_privacyProtocol = privacyProtocol;
    }

    public String getUserId() {
        return m_userId;
    }

    public String getPassword() {
        return m_password;
    }

    public String getPrivacyPassphrase() {
        return m_privacyPassphrase;
    }

    public SNMPv3AuthenticationType getAuthenticationProtocol() {
        return m_authenticationProtocol;
    }

    public SNMPv3PrivacyType getPrivacyProtocol() {
        return m_privacyProtocol;
    }

    @Override
    public CredentialsTypeEnum getCredentialsType() {
        return CredentialsTypeEnum.USER;
    }
}
