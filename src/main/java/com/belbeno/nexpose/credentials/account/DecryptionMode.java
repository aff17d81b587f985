package com.belbeno.nexpose.credentials.account;

import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.credentials.Credential;
import com.belbeno.nexpose.credentials.repo.ScanCredentialRepository;
import com.belbeno.nexpose.credentials.repo.ScanCredentialRepositoryException;

import java.util.List;

/**
 * This specifies the prefered decryption mode for when specifying decryption.
 */
public enum DecryptionMode {
    /**
     * Specifies that decryption is enabled for a given operation.
     */
    DECRYPTION_ENABLED {
        // Reads credentials through the repository's decrypting path.
        @Override
        public List<Credential> getAllCredentialsForSite(ScanCredentialRepository repo, SiteID id)
                throws ScanCredentialRepositoryException {
            return repo.getAllCredentialsForSite(id);
        }
    },
    /**
     * Specifies that decryption is disabled for a given operation.
     */
    DECRYPTION_DISABLED {
        // Reads credentials without decryption, for operations that must not expose secret values.
        @Override
        public List<Credential> getAllCredentialsForSite(ScanCredentialRepository repo, SiteID id)
                throws ScanCredentialRepositoryException {
            return repo.getAllCredentialsForSiteWithoutDecryption(id);
        }
    };
    
    /**
     * Each constant picks the repository read path, so callers pass a mode instead of branching on
     * it.
     */
    public abstract List<Credential> getAllCredentialsForSite(ScanCredentialRepository repo, SiteID id) throws ScanCredentialRepositoryException;

}
