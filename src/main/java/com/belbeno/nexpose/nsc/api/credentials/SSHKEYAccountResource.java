/*
 * Request model for SSH login by key pair, with optional permission elevation. The PEM text from
 * pem-key is parsed with the password as its passphrase and written back out as PEM, and that
 * rewritten text becomes the account's PEMKEY field. Username, password and the complete elevation
 * triple are stored as in SSHAccountResource, but validation requires only username and scope.
 */
package com.belbeno.nexpose.nsc.api.credentials;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.log.LoggerConstants;
import com.belbeno.net.ssh.SSHUtils;
import com.belbeno.nexpose.credentials.account.Account;
import com.belbeno.validation.Validation;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

/** API model for private/public key pairs */
public class SSHKEYAccountResource extends CredentialResource {

    private String m_pemKey;
    private SSHPermElevationResource m_elevationResource;

    @JsonProperty("pem-key")
    public void setPemKey(String key) {
        m_pemKey = key;
    }

    @JsonProperty("permissionElevation")
    public void setElevationResource(SSHPermElevationResource elevationResource) {
        m_elevationResource = elevationResource;
    }

    @Override
    public Validation<CredentialResource> validation() {
        return super
                .validation()
                .property("username").value(m_username).isNotEmpty()
                .property("scope").value(m_scope).isNotEmpty()
                .withDefaultMessage();
    }

    @Override
    Account account() {
        Account account = new Account(
                "nexpose");
        account.setFieldValue(
                com.belbeno.auth.Credential.USERNAME.name(),
                m_username);
        // The password is stored even when null, since validation does not require it; it also
        // serves as the key passphrase below.
        account.setFieldValue(
                com.belbeno.auth.Credential.PASSWORD.name(),
                m_password);

        StringWriter writer = new StringWriter();
        try {
            // The key is read and re-serialized through SSHUtils. A key that cannot be read raises
            // IOException, which is logged and rethrown as RuntimeException with the cause kept.
            // Validation does not check pem-key, and a null key makes the StringReader constructor
            // throw NullPointerException, which this handler does not catch.
            SSHUtils.writePEMKeyPair(
                    writer,
                    SSHUtils.readPEMKeyPair(
                            new StringReader(m_pemKey),
                            m_password));
        } catch (IOException e) {
            LoggerConstants.DEFAULT_LOGGER.warn("Could not parse private/public key pair for credential");
            throw new RuntimeException("Could not parse SSH key pair", e);
        }
        writer.flush();
        account.setFieldValue(
                com.belbeno.auth.Credential.PEMKEY.name(),
                writer.toString());

        // Same all-or-nothing rule as SSHAccountResource: any missing elevation value drops all
        // three.
        if (m_elevationResource != null && m_elevationResource.getElevationType() != null
                && m_elevationResource.getUsername() != null && m_elevationResource.getPassword() != null) {
            account.setFieldValue(
                    com.belbeno.auth.Credential.PRIVILEGEELEVATIONTYPE.name(),
                    m_elevationResource.getElevationType());
            account.setFieldValue(
                    com.belbeno.auth.Credential.PRIVILEGEELEVATIONUSERNAME.name(),
                    m_elevationResource.getUsername());
            account.setFieldValue(
                    com.belbeno.auth.Credential.PRIVILEGEELEVATIONPASSWORD.name(),
                    m_elevationResource.getPassword());
        }

        return account;
    }
}
