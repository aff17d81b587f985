package com.belbeno.net.ssh;

import com.belbeno.auth.ChainableCredentials;
import com.belbeno.auth.CredentialsTypeEnum;

import java.security.KeyPair;

/**
 * The credentials of an SSH login by public key: the user and the key pair.
 */
public class SSHPublicKeyCredentials extends ChainableCredentials {

    private static final long serialVersionUID = 1L;

    private final KeyPair m_keyPair;

    /**
     * Credentials of a user whose key pair is not known here.
     */
    public SSHPublicKeyCredentials(String userId) {
        this(userId, null);
    }

    public SSHPublicKeyCredentials(String userId, KeyPair keyPair) {
        super(userId, null, null);
        m_keyPair = keyPair;
    }

    public KeyPair getKeyPair() {
        return m_keyPair;
    }

    @Override
    public CredentialsTypeEnum getCredentialsType() {
        return CredentialsTypeEnum.USER;
    }
}
