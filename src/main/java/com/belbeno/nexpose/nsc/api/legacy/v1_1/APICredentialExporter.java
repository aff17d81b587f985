/*
 * Exports credentials for legacy API clients by decrypting each stored blob, wrapping it with its
 * numeric ID in a LegacyCredential, and re-encrypting the wrapper into a security blob. Because
 * the ID travels inside the ciphertext, the legacy importer can recover it and keep the same
 * credential identity on re-import. filter returns false only for site-specific credentials.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.auth.ICredentials;
import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nexpose.credentials.Credential;
import com.belbeno.nexpose.credentials.CredentialScope;
import com.belbeno.nexpose.credentials.legacy.LegacyCredential;
import com.belbeno.nexpose.credentials.legacy.LegacyCredentialExporter;
import com.belbeno.nexpose.scan.ScanDecryptor;
import com.belbeno.nexpose.scan.ScanEncryptor;
import com.belbeno.nexpose.scan.ServiceCredentials;
import com.belbeno.nexpose.site.SiteConfig;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * API-based credential exporter.
 * <p/>
 * Used to export credentials for Legacy API uses.
 */
public class APICredentialExporter extends LegacyCredentialExporter<Credential, SiteConfig>
{
    private final ScanEncryptor m_encryptor;
    private final ScanDecryptor m_decryptor;

    public APICredentialExporter(ScanEncryptor encryptor, ScanDecryptor decryptor)
    {
        // Both collaborators are required, so a null fails when the exporter is constructed rather
        // than partway through an export.
        if (encryptor == null) throw new IllegalArgumentException(
                "The encryptor must not be null");
        m_encryptor = encryptor;

        if (decryptor == null) throw new IllegalArgumentException(
                "The decryptor must not be null");
        m_decryptor = decryptor;
    }

    @Override
    protected void exportCredentialBlob(Credential credential,
                                        ServiceCredentials<ICredentials> blob, BufferedFormattedWriter writer) throws IOException
    {
        // Decrypt the credential and wrap it in a legacy credential usable with the legacy API.
        EncryptedCredentials result;
        try
        {
            // The credential is decrypted with the decryptor and the wrapper is encrypted with the
            // encryptor, so the written blob holds the ID together with the plain credential data.
            result = m_encryptor.encrypt(new LegacyCredential(credential.getID().getID(), m_decryptor.decrypt(blob.getCredentials())));
        }
        catch (GeneralSecurityException ex)
        {
            // Cryptographic failures are reported as IOException, with the original exception kept
            // as the cause.
            throw new IOException("Could not create legacy credentials", ex);
        }

        writer.writeEscaped(result.toSecurityBlob());
    }

    @Override
    protected boolean filter(Credential credential)
    {
        return credential.getScope() != CredentialScope.SITE_SPECIFIC;
    }

}
